package de.pritelix.pomgrapher;

/**
 * Maven coordinate of a module: its groupId and artifactId. The string form is
 * the node name in the graph.
 */
public class ArtefactId {

	private String artifactId;
	private String groupId;

	/** Create artefact id
	 * @param artifactId artifactId of the pom
	 * @param groupId groupId of the pom
	 */
	public ArtefactId(String artifactId, String groupId) {
		this.artifactId = artifactId;
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	/** @return coordinate in the form groupId:artifactId */
	@Override
	public String toString() {
		return groupId + ":" + artifactId;
	}
}
