/*
 * Stand-in for the jtpl template engine (net.sourceforge.jtpl.Template).
 * That library is not served by any registry here; this is the project's own small replacement,
 * written from the app's callers, with only the members they call. It fills the HTML pages in
 * the assets folder: {NAME} variables and <!-- BEGIN: name --> ... <!-- END: name --> blocks.
 */
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template read from a Reader. Its text is the block "main", or, when the text holds an
 * explicit <!-- BEGIN: main --> block, that block. Blocks nest; parse("a.b") fills block b inside
 * block a of main with the variables assigned so far and appends the copy to what a will show at
 * b's place. A block that is never parsed leaves nothing, a variable that is never assigned
 * becomes empty. out() parses main and returns the text.
 */
public class Template {

	/** The root block's name, the one that block paths are relative to */
	private static final String MAIN = "main";

	/** A block marker: <!-- BEGIN: name --> or <!-- END: name --> */
	private static final Pattern MARKER = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([^\\s>]+?)\\s*-->");

	/** A variable: {NAME}, letters, digits and underscores only, so CSS rules are left alone */
	private static final Pattern VARIABLE = Pattern.compile("\\{([\\p{L}\\p{N}_]+)\\}");

	private final Map<String, String> mVariables = new HashMap<String, String>();
	private final Block mMain;

	public Template(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			text.append(buffer, 0, read);
		}
		reader.close();

		Block root = build(text.toString());
		Block main = root.children.get(MAIN);
		mMain = main != null ? main : root;
	}

	/** Sets the value that {name} stands for in every block parsed from now on. */
	public void assign(String name, String value) {
		mVariables.put(name, value);
	}

	/**
	 * Fills the block at the given path (relative to main, parts joined by '.') with the current
	 * variables and the parsed copies of its nested blocks, and appends the copy to its parent.
	 */
	public void parse(String blockPath) {
		Block block = mMain;
		for (String name : blockPath.split("\\.")) {
			block = block.children.get(name);
			if (block == null) {
				throw new IllegalArgumentException("No block " + MAIN + "." + blockPath + " in template");
			}
		}
		block.parsed.append(fill(block));
	}

	/** Parses main and returns the resulting text. */
	public String out() {
		return fill(mMain);
	}

	/** One copy of the block: its text, the variables' values and its nested blocks' copies. */
	private String fill(Block block) {
		StringBuilder out = new StringBuilder();
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block child = (Block) part;
				out.append(child.parsed);
				child.parsed.setLength(0);
			} else if (part instanceof Variable) {
				String value = mVariables.get(((Variable) part).name);
				if (value != null) {
					out.append(value);
				}
			} else {
				out.append((String) part);
			}
		}
		return out.toString();
	}

	/** Splits the text into the block tree. A marker alone on its line takes the line with it. */
	private static Block build(String text) throws IOException {
		Block root = new Block("");
		Block current = root;
		int pos = 0;
		Matcher m = MARKER.matcher(text);
		while (m.find()) {
			int start = m.start();
			int end = m.end();

			int lineStart = start;
			while (lineStart > pos && (text.charAt(lineStart - 1) == ' ' || text.charAt(lineStart - 1) == '\t')) {
				lineStart--;
			}
			int lineEnd = end;
			while (lineEnd < text.length() && (text.charAt(lineEnd) == ' ' || text.charAt(lineEnd) == '\t' || text.charAt(lineEnd) == '\r')) {
				lineEnd++;
			}
			if ((lineStart == 0 || text.charAt(lineStart - 1) == '\n')
					&& (lineEnd == text.length() || text.charAt(lineEnd) == '\n')) {
				start = lineStart;
				end = lineEnd < text.length() ? lineEnd + 1 : lineEnd;
			}

			addText(current, text.substring(pos, start));
			pos = end;

			String name = m.group(2);
			if (m.group(1).equals("BEGIN")) {
				Block child = new Block(name);
				child.parent = current;
				current.parts.add(child);
				current.children.put(name, child);
				current = child;
			} else {
				if (current == root || !current.name.equals(name)) {
					throw new IOException("Template: END of block " + name + " does not close "
							+ (current == root ? "any block" : "block " + current.name));
				}
				current = current.parent;
			}
		}
		if (current != root) {
			throw new IOException("Template: block " + current.name + " has no END");
		}
		addText(current, text.substring(pos));
		return root;
	}

	private static void addText(Block block, String text) {
		int pos = 0;
		Matcher m = VARIABLE.matcher(text);
		while (m.find()) {
			if (m.start() > pos) {
				block.parts.add(text.substring(pos, m.start()));
			}
			block.parts.add(new Variable(m.group(1)));
			pos = m.end();
		}
		if (pos < text.length()) {
			block.parts.add(text.substring(pos));
		}
	}

	private static class Block {
		final String name;
		Block parent;
		/** Text (String), variables (Variable) and nested blocks (Block) in page order */
		final List<Object> parts = new ArrayList<Object>();
		final Map<String, Block> children = new HashMap<String, Block>();
		/** The copies parsed since the parent was last filled */
		final StringBuilder parsed = new StringBuilder();

		Block(String name) {
			this.name = name;
		}
	}

	private static class Variable {
		final String name;

		Variable(String name) {
			this.name = name;
		}
	}
}
