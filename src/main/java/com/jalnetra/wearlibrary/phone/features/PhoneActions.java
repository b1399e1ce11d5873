package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs on the phone the actions the watch asks for, each action class by its registered executor.
 */
public class PhoneActions {

	public interface PhoneActionExecutor<T> {
		void execute(String nodeId, T data) throws Exception;
	}

	/**
	 * A failure whose message is shown to the user on the watch.
	 */
	public static class PhoneActionException extends Exception {
		public PhoneActionException(String message) {
			super(message);
		}
	}

	private static class Registration {
		final ExecutionQueue queue;
		final PhoneActionExecutor<Serializable> executor;

		Registration(ExecutionQueue queue, PhoneActionExecutor<Serializable> executor) {
			this.queue = queue;
			this.executor = executor;
		}
	}

	private static final Map<Class<?>, Registration> executors = new HashMap<>();

	@SuppressWarnings("unchecked")
	public static synchronized <T extends Serializable> void register(Context context, ExecutionQueue queue, Class<T> actionClass, PhoneActionExecutor<T> executor) {
		executors.put(actionClass, new Registration(queue, (PhoneActionExecutor<Serializable>) executor));
	}
}
