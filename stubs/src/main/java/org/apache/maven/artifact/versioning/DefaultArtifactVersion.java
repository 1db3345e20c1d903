// Stand-in for Maven's org.apache.maven.artifact.versioning.DefaultArtifactVersion (prints the version as given).
package org.apache.maven.artifact.versioning;

public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;

    public DefaultArtifactVersion(String version) {
        // Kept unparsed; Maven's parses it.
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
