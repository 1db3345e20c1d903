// Stand-in for Maven's org.apache.maven.artifact.versioning.ArtifactVersion (only toString() is read).
package org.apache.maven.artifact.versioning;

/**
 * Empty here; Maven's declares version getters.
 */
public interface ArtifactVersion {
}
