// Stand-in for the server engine's org.veltanex.metadata.Datatype (not served by any registry): a
// runtime data type, known by its name.
package org.veltanex.metadata;

public class Datatype {

	private final String name;

	public Datatype(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
