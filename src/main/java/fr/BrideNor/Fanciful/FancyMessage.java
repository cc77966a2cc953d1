/*
 * Builds a chat message as a list of parts and writes it in Minecraft's JSON chat format. The
 * constructor and then() each append a part, and color(), style(), link() and tooltip() change
 * only the newest part, so they apply to the text given just before them. writeJson() wraps all
 * parts in one object, toJSONString() renders that object to a string, and send() passes the
 * string to tellraw.
 */
package fr.BrideNor.Fanciful;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import com.google.gson.stream.JsonWriter;

/**
 * A chat message made of parts, each with its own colour, formats, click and hover, written in
 * Minecraft's JSON chat format.
 */
public class FancyMessage implements JsonRepresentedObject {

	/**
	 * Never empty, because the constructor adds the first part; that is why latest() can index
	 * size() - 1 without a check.
	 */
	private final List<Part> parts = new ArrayList<Part>();

	public FancyMessage(String text) {
		then(text);
	}

	public FancyMessage then(String text) {
		parts.add(new Part(text));
		return this;
	}

	public FancyMessage color(ChatColor color) {
		latest().color = color;
		return this;
	}

	public FancyMessage style(ChatColor... styles) {
		for (ChatColor style : styles) {
			latest().styles.add(style);
		}
		return this;
	}

	public FancyMessage link(String url) {
		latest().clickAction = "open_url";
		latest().clickValue = url;
		return this;
	}

	public FancyMessage tooltip(String text) {
		latest().hoverAction = "show_text";
		latest().hoverValue = text;
		return this;
	}

	@Override
	public void writeJson(JsonWriter writer) throws IOException {
		// The outer text is empty, and each part becomes one element of extra, in the order then()
		// added them.
		writer.beginObject().name("text").value("").name("extra").beginArray();
		for (Part part : parts) {
			part.writeJson(writer);
		}
		writer.endArray().endObject();
	}

	public String toJSONString() {
		StringWriter string = new StringWriter();
		try {
			writeJson(new JsonWriter(string));
		} catch (IOException e) {
			// The checked error becomes an unchecked one, so callers of toJSONString() need no
			// throws clause.
			throw new IllegalStateException(e);
		}
		return string.toString();
	}

	/** Shows the message to the player through the vanilla tellraw command. */
	public void send(Player player) {
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " " + toJSONString());
	}

	private Part latest() {
		return parts.get(parts.size() - 1);
	}

	private static class Part implements JsonRepresentedObject {

		private final String text;
		private ChatColor color;
		private final List<ChatColor> styles = new ArrayList<ChatColor>();
		private String clickAction;
		private String clickValue;
		private String hoverAction;
		private String hoverValue;

		Part(String text) {
			this.text = text;
		}

		@Override
		public void writeJson(JsonWriter writer) throws IOException {
			writer.beginObject().name("text").value(text);
			if (color != null) {
				writer.name("color").value(color.name().toLowerCase());
			}
			for (ChatColor style : styles) {
				writer.name(style == ChatColor.UNDERLINE ? "underlined" : style == ChatColor.MAGIC ? "obfuscated" : style.name().toLowerCase()).value(true);
			}
			// The click and hover objects are written only after link() or tooltip() has set their
			// action.
			if (clickAction != null) {
				writer.name("clickEvent").beginObject().name("action").value(clickAction).name("value").value(clickValue).endObject();
			}
			if (hoverAction != null) {
				writer.name("hoverEvent").beginObject().name("action").value(hoverAction).name("value").value(hoverValue).endObject();
			}
			writer.endObject();
		}
	}
}
