package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads on the phone the data the watch asks for, each selector class by its registered loader.
 */
public class PhoneData {

	public interface PhoneDataLoader<S, R> {
		R loadData(S selector, boolean initialLoad) throws Exception;
	}

	private static class Registration {
		final ExecutionQueue queue;
		final PhoneDataLoader<Serializable, Object> loader;

		Registration(ExecutionQueue queue, PhoneDataLoader<Serializable, Object> loader) {
			this.queue = queue;
			this.loader = loader;
		}
	}

	private static final Map<Class<?>, Registration> loaders = new HashMap<>();

	/**
	 * @param queue Where the loader runs; null runs it on a queue of its own.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <S extends Serializable, R> void register(Context context, Class<S> selectorClass, int unused1, int unused2, ExecutionQueue queue, PhoneDataLoader<S, R> loader) {
		loaders.put(selectorClass, new Registration(queue != null ? queue : new ExecutionQueue(), (PhoneDataLoader<Serializable, Object>) loader));
	}

	/**
	 * Loads the data of this selector again.
	 */
	public static void reload(Context context, Serializable selector) {
	}
}
