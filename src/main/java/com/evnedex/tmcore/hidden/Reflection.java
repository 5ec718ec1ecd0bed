/*
 * Wraps a Class, plus an instance kept for callers, and probes it for members by name, logging
 * each outcome. The contains methods scan the declared fields or methods and report whether any
 * member's text form mentions the name. The get methods look up one exact member and return null
 * instead of throwing when it is missing. Only members declared by the class itself are searched,
 * not inherited ones.
 */
package com.evnedex.tmcore.hidden;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflection {

	private final String TAG = "RO.HIDDDEN.Reflection";
	
	private Object mObject;
	private Class mClass;
	
	public Reflection(Object object, Class objectClass) {
		this.mObject = object;
		this.mClass = objectClass;
	}
	
	public Object getObject() {
		return this.mObject;
	}
	
	public boolean containsDeclaredField(String fieldName){
		boolean result = false;
		
		Field[] declaredFields = this.mClass.getDeclaredFields();
		
		if(declaredFields != null && declaredFields.length > 0){
			for(Field field : declaredFields){
				// Matches a case-insensitive substring of the full field text, e.g. a field
				// printed as "public static final int pkg.Cls.LISTEN_X" matches "listen_x", but
				// also "LISTEN" or "int".
				if(field.toString().toLowerCase().contains(fieldName.toLowerCase())){
					result = true;
					Log.d(TAG, field.toString() + " contains " + fieldName + " ==> field is available.");
					break;
				}
			}
		}
				
		if(!result){
			Log.d(TAG, fieldName + "is no declared field in " + mClass.toString());			
		}

		return result;
	}
	
	public Field getField(String name){
		Field field = null;
		
		try {
			field = mClass.getDeclaredField(name);
			Log.d(TAG, "field >>" + name + "<< available");
		} catch (NoSuchFieldException e) {
			field = null;
			Log.d(TAG, "getField() failed with field name: " + name);
			Log.d(TAG, e.toString());
		}
		
		return field;
	}
	
	public boolean containsDeclaredMethod(String fieldName){
		boolean result = false;
		
		Method[] declaredMethods = this.mClass.getDeclaredMethods();
		
		if(declaredMethods != null){
			for(Method method : declaredMethods){
				// Same substring rule on the method's text, which also holds its return and
				// parameter types, so a type name can match too.
				if(method.toString().toLowerCase().contains(fieldName.toLowerCase())){
					result = true;
					Log.d(TAG, method.toString() + " contains " + fieldName + " ==> method is available.");
					break;
				}
			}
		}
		
		if(!result){
			Log.d(TAG, fieldName + "is no declared method in " + mClass.toString());
		}
		
		return result;
	}
	
	public Method getMethod(String methodName, Class[] parameter){
		Method method = null;
			
		try {
			// Parameter types must match the declaration exactly; a missing method yields null
			// instead of an exception.
			method = mClass.getDeclaredMethod(methodName, parameter);
			Log.d(TAG, "method >>" + methodName + "<< available");
		} catch (NoSuchMethodException e) {
			method = null;
			Log.d(TAG, "getMethod() failed with method name: " + methodName);
			Log.d(TAG, e.toString());
		}

		return method;
	}
	
}
