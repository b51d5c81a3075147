/*
 * Reflection and collection helpers. One copies a map's keys into a typed array. The other reports
 * whether an object's own runtime class declares a given method, using a private search that walks
 * from that class up toward Object.
 */
package com.syverio.client.core.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Map;

public class CommonUtils {

    /**
     *
     * 函数名称 : getKeysArrayFromMap
     * 功能描述 : 获取某个Map所有键组成的新数组。
     * 参数说明 : @param map Map源
     * 参数说明 : @param cls 支持的数据类型
     * 参数说明 : @return 类型为T的对象数组
     */
    public static final <T, V> T[] getKeysArrayFromMap(Map<T, V> map, Class<T> cls) {
    	// A null map and an empty map both give null, not an empty array.
    	if(null == map || map.size() <= 0){
    		return null;
    	}
        // cls supplies the runtime element type, and the array is sized exactly to the map, so
        // toArray fills this same array in place.
        T[] result = (T[]) Array.newInstance(cls, map.size());
        map.keySet().toArray(result);
        return result;
    }


	/**
	 * 子类是否支持某个方法
	 */
	public static boolean supportMethodInSubClass(Object object, String method, Class<?>... parameters) {
		if(null == object || null == method) {
			return false;
		}
		Method m = CommonUtils.getDeclaredMethod(object, method, parameters);
		if(null == m){
			return false;
		}
		String declaringClassName = m.getDeclaringClass().getName();
		String objectClassName = object.getClass().getName();

		// Gives true only when the nearest declaration found is in the object's own class; a
		// method inherited from a superclass gives false.
		if(!declaringClassName.equals(objectClassName)) {
			return false;
		}
		String mName = m.getName();
		if( null == mName || !method.equals(mName) ){
			return false;
		}
		return method.equals(mName);
	}

	private static Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
		Method method = null ;
		// The loop stops before Object, so methods declared only on Object are never found, and an
		// object whose class is Object gives null. A lookup failure in one class is ignored and
		// the search moves to the superclass.
		for(Class<?> clazz=object.getClass() ; clazz!=Object.class ; clazz=clazz.getSuperclass()) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes) ;
				return method;
			} catch (Exception e) {
				//这里甚么都不能抛出去。
				//method是null，但没关系，因为还有很多个父类，没准下一个父类就有了
			}
		}
		return null;
	}

	public void method(){

	}
}
