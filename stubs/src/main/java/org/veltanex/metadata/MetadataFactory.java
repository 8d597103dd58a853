// Stand-in for the server engine's org.veltanex.metadata.MetadataFactory (not served by any registry):
// the schema that parsed DDL would be added to. The stand-in parser only checks the syntax, so nothing
// of it is kept.
package org.veltanex.metadata;

import java.util.Map;
import java.util.Properties;

public class MetadataFactory {

	public MetadataFactory(String vdbName, int vdbVersion, String schemaName, Map<String, Datatype> runtimeTypes,
			Properties modelProperties, String rawMetadata) {
		// nothing to keep for a syntax check
	}
}
