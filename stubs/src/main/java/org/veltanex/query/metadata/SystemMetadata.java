// Stand-in for the server engine's org.veltanex.query.metadata.SystemMetadata (not served by any
// registry): the server's runtime data types by name.
package org.veltanex.query.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.veltanex.metadata.Datatype;

public class SystemMetadata {

	private static final String[] RUNTIME_TYPES = {"string", "char", "boolean", "byte", "short", "integer", "long",
			"biginteger", "float", "double", "bigdecimal", "date", "time", "timestamp", "object", "blob", "clob",
			"xml", "varbinary"};
	private static final SystemMetadata INSTANCE = new SystemMetadata();

	private final Map<String, Datatype> runtimeTypes = new LinkedHashMap<>();

	private SystemMetadata() {
		for (String name : RUNTIME_TYPES) {
			runtimeTypes.put(name, new Datatype(name));
		}
	}

	public static SystemMetadata getInstance() {
		return INSTANCE;
	}

	public Map<String, Datatype> getRuntimeTypeMap() {
		return Collections.unmodifiableMap(runtimeTypes);
	}
}
