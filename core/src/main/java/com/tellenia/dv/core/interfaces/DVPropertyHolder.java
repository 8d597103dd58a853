/*
 * Process-wide registry of named Properties sets, reached through a singleton that is created on
 * first use. add resolves ${...} placeholders in each value against system properties, then stores
 * the set under the upper-cased name, so lookups ignore case. The typed getters read one key from
 * the set for a Type and convert it through an anonymous PropertyGetter subclass. They fall back
 * to the given default when the key is absent or the conversion throws.
 */
package com.tellenia.dv.core.interfaces;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrSubstitutor;

public class DVPropertyHolder {
	public enum Type {QUARTZ("quartz"), LDAP("ldap");
		private String propertyName;
		Type(String propertyName) {
			this.propertyName = propertyName;
		}

		public String getPropertyName() {
			return propertyName;
		}
	}


	public static class SingletonHolder {
		public static final DVPropertyHolder HOLDER_INSTANCE = new DVPropertyHolder();
	}
	public static DVPropertyHolder getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	private DVPropertyHolder() {}

	private final Map<String, Properties> map = new HashMap<>();


	public void add(String name, Properties props) {
		// Placeholders use ${key} syntax, with '$' as the escape and ':' separating a default; for
		// example ${user.home:/tmp} yields that system property, or /tmp when it is unset.
		StrSubstitutor sub = new StrSubstitutor(StrLookup.systemPropertiesLookup(), StrSubstitutor.DEFAULT_PREFIX, StrSubstitutor.DEFAULT_SUFFIX, '$', StrMatcher.stringMatcher(":"));
		// Values are rewritten inside the caller's own Properties object, and that same object is
		// stored, so the caller's later changes show up here.
		props.forEach((k,v)->props.put(k,sub.replace(v)) );
		// A second add under the same name, whatever its case, replaces the first set.
		map.put(name.toUpperCase(), props);
	}

	public void add(Type type, Properties props) {
		add(type.getPropertyName(), props) ;
	}

	public Properties get(String name) {
		Properties result = map.get(name.toUpperCase());
		// The empty fallback is not stored, so anything put into it is lost.
		if (result == null){
			result = new Properties();
		}
		return result;
	}
	@SuppressWarnings("unchecked")
	private <T> T getProperty(Type type, String name) {
		Properties props = get(type.getPropertyName());
		return (T) props.get(name);
	}

	/**
	 * Example: the value "abc" makes parseInt throw, so def is returned; a missing key also
	 * returns def.
	 */
	public int getInt(Type type, String name, int def){
		return new PropertyGetter(this){
			@Override
			Integer getValue(String propThrs) {
				return Integer.parseInt(propThrs);
			}
		}.getValue(type, name, def);
	}

	public boolean getBoolean(Type type, String name, boolean def){
		return new PropertyGetter(this){
			@Override
			Boolean getValue(String propThrs) {
				// Boolean.valueOf never throws, so any text other than "true" in any case yields
				// false rather than the default.
				return Boolean.valueOf(propThrs);
			}
		}.getValue(type, name, def);
	}

	public String getString(Type type, String name, String def){
		return new PropertyGetter(this){
			@Override
			String getValue(String propThrs) {
				return propThrs;
			}
		}.getValue(type, name, def);
	}

	private static abstract class PropertyGetter{
		private DVPropertyHolder dvPropertyHolder;

		public PropertyGetter(DVPropertyHolder dvPropertyHolder) {
			this.dvPropertyHolder = dvPropertyHolder;
		}

		abstract<T> T getValue(String propThrs) throws Exception;

		public <T> T getValue(Type type, String name, T defVal){
			String propThrs = dvPropertyHolder.getProperty(type, name);
			T value = defVal;
			if (propThrs != null) {
				try {
					value = getValue(propThrs);
				}
				catch (Exception e){
					return defVal;
				}
			}
			return value;
		}
	};
}
