/*
 * Stand-in for org.bukkit.plugin.PluginManager of the Bukkit API: holds the listeners' @EventHandler
 * methods and calls those that take an event's type.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

	private final List<Listener> listeners = new ArrayList<>();
	private final List<Method> methods = new ArrayList<>();

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public handlers are found, and priorities are ignored, while Bukkit also takes
		// declared ones.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				listeners.add(listener);
				methods.add(method);
			}
		}
	}

	public void callEvent(Event event) {
		for (int i = 0; i < methods.size(); i++) {
			if (methods.get(i).getParameterTypes()[0].isInstance(event)) {
				try {
					methods.get(i).invoke(listeners.get(i), event);
				} catch (IllegalAccessException | InvocationTargetException e) {
					// As Bukkit does, a failing handler is reported and the other handlers still run.
					System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to " + listeners.get(i).getClass().getName());
					e.printStackTrace();
				}
			}
		}
	}
}
