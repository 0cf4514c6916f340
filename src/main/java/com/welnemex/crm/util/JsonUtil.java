/*
 * Converts between JSON text and Java objects using one shared Jackson ObjectMapper, configured
 * once in the static block before any call uses it. read returns type defaults for empty input and
 * readAsList returns an empty list, while readFromMap converts an already parsed map into a bean.
 */
package com.welnemex.crm.util;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.JavaType;

public class JsonUtil {
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		// Beans without properties serialize instead of failing, JSON fields the target lacks are
		// ignored, and "" maps to null for object targets.
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
	}
	
	public static String write(Object obj) {
		try {
			return JsonUtil.mapper.writeValueAsString(obj);
		} catch (Throwable e) {
			throw new RuntimeException("", e);
		}
	}
	
	public static <T> T read(String value, Type type) {
		
		// Empty input gives a default instead of a parse error: null for String and other object
		// types, false for booleans and 0 for numeric types. Other primitives such as char throw,
		// since null cannot stand in for them.
		if(value == null || value.length() == 0) {
			if(String.class.equals(type)) {
				return null;
			} else if(boolean.class.equals(type) || Boolean.class.equals(type)) {
				return (T) Boolean.FALSE;
			} else if(int.class.equals(type) || Integer.class.equals(type)) {
				return (T) (Integer) 0;
			} else if(short.class.equals(type) || Short.class.equals(type)) {
				return (T) (Short) (short) 0;
			} else if(long.class.equals(type) || Long.class.equals(type)) {
				return (T) (Long) 0L;
			} else if(double.class.equals(type) || Double.class.equals(type)) {
				return (T) (Double) (double) 0;
			} else if(float.class.equals(type) || Float.class.equals(type)) {
				return (T) (Float) (float) 0;
			} else {
				if(type instanceof Class && ((Class<?>) type).isPrimitive()) {
					throw new IllegalStateException("default value not supported: " + type);
				}
			}
			
			return null;
		} else if(StringUtils.isEmpty(value)) {
			return null;
		} else if(double.class.equals(type) || Double.class.equals(type)) {
			return (T) Double.valueOf(value);
		} else if(float.class.equals(type) || Float.class.equals(type)) {
			return (T) Float.valueOf(value);
		}
		
		JavaType javaType = mapper.getTypeFactory().constructType(type);
		try {
			return mapper.readValue(value, javaType);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}	
	
	public static <T> List<T> readAsList(String value, Class<T> clazz) {
		if(StringUtils.isEmpty(value)) {
			return new ArrayList<T>();
		}
		
		// Builds List<clazz> so that elements become clazz instances rather than maps.
		JavaType javaType = mapper.getTypeFactory().constructParametricType(List.class, clazz);
		try {
			return mapper.readValue(value, javaType);
		} catch (IOException e) {
			throw new IllegalStateException("", e);
		}
	}
	
	public static <T> T readFromMap(Map map, Class<T> clazz) {
		if(map == null) {
			return null;
		}
		
		return mapper.convertValue(map, clazz);
	}
}
