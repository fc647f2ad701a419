/*
 * Fills HTML templates from the app's assets by replacing ${name} placeholders with values from a
 * map. Each template is parsed once into placeholder-free lines plus, per line, the insertion
 * offsets and field names, then cached by name in a static map. A template with no asset of its
 * own falls back to the "_en" variant of its name, and both names then share one parsed Template.
 */
package org.un.mobile.news.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Templates {

	/**
	 * Cache keyed by template name; constructors register themselves here, including under the
	 * fallback name.
	 */
	static HashMap<String, Template> templates = new HashMap<String,Template>();
	
	/**
	 * On a cache miss the new Template puts itself into the cache, so later calls skip asset
	 * loading and parsing.
	 */
	public static String apply(Context context, String templateName, Map<String, String> values) throws IOException {
		Template t = templates.get(templateName);
		if (t == null)
			t = new Template(context, templateName);
		return t.apply(values);
	}
	
	static class Template {
		private final String lines[];
		/**
		 * Per line: offset in the stripped line mapped to field name, in left-to-right order; null
		 * when the line has no placeholders.
		 */
		private final LinkedHashMap<Integer, String> fields[];
		
		@SuppressWarnings("unchecked")
		Template(Context context, String templateName) throws IOException {
			String templateName2 = null;
			InputStream stream;
			try {
				stream = context.getAssets().open("templates/" + templateName + ".html");
			} catch(Exception e) {
				// Fall back to the English variant of the template.
				String lang = templateName.substring(0,templateName.lastIndexOf("_"));
				templateName2 = lang + "_en";
				Template t = templates.get(templateName2);
				if (t != null) {
					templates.put(templateName, t);
					lines = t.lines;
					fields = t.fields;
					return;
				}
				stream = context.getAssets().open("templates/" + templateName2 + ".html");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
			ArrayList<String> linesList = new ArrayList<String>(100);
			ArrayList<LinkedHashMap<Integer, String>> fieldsList = new ArrayList<LinkedHashMap<Integer, String>>(100);
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					StringBuffer sb = new StringBuffer(64);
					int n = line.length();
					int curr = 0;
					int deletion = 0;
					LinkedHashMap<Integer, String> lineFields = null;
					while(curr < n) {
						int start = line.indexOf("${", curr);
						if (start == -1)
							break;
						int end = line.indexOf("}", start+1);
						if (end == -1)
							end = line.length() - 1;
						if (lineFields == null)
							lineFields = new LinkedHashMap<Integer, String>();
						String fieldName = line.substring(start+2, end);
						// Offsets point into the stripped line. For "a ${x} b ${y}", x is stored
						// at 2, and deletion becomes 4. y, found at 9, is stored at 5, the end of
						// "a  b ".
						lineFields.put(start-deletion, fieldName);
						deletion += fieldName.length() + 3;
						sb.append(line.substring(curr, start));
						curr = end + 1;
					}
					// Text after the last placeholder, or the whole line when there is none, is
					// kept.
					if (curr < line.length())
						sb.append(line.substring(curr, line.length()));
					linesList.add(sb.toString());
					fieldsList.add(lineFields);
				}
			} finally {
				reader.close();
			}
			this.lines = linesList.toArray(new String[linesList.size()]);
			this.fields = fieldsList.toArray(new LinkedHashMap[fieldsList.size()]);
			templates.put(templateName, this);
			if (templateName2 != null)
				templates.put(templateName2, this);
		}

		public String apply(Map<String, String> values) {
			StringBuffer sb = new StringBuffer(lines.length * 64);
			for (int i = 0; i < lines.length; i++) {
				if (fields[i] != null) {
					StringBuffer line = new StringBuffer(lines[i]);
					int deletion = 0;
					for (Map.Entry<Integer, String> entry : fields[i].entrySet()) {
						String value = values.get(entry.getValue());
						if (value != null) {
							// Earlier insertions shift later offsets, so deletion adds each
							// inserted length. A missing value inserts nothing and leaves the spot
							// empty.
							line.insert(entry.getKey() + deletion, value);
							deletion += value.length();
						}
					}
					sb.append(line);
				}
				else
					sb.append(lines[i]);
				// Every output line, the last included, ends with CRLF regardless of the asset's
				// line endings.
				sb.append("\r\n");
			}
			return sb.toString();
		}
	}
}
