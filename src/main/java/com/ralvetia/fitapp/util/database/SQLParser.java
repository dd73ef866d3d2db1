package com.ralvetia.fitapp.util.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import android.content.res.AssetManager;

/**
 * Splits a SQL script from the assets into single statements.
 * <p>
 * Comments ("--" to the end of the line) and blank parts are dropped, and a ';' inside
 * quotes does not end a statement.
 */
public class SQLParser {

	public static List<String> parseSqlFile(String sqlFile, AssetManager assetManager) throws IOException {
		List<String> statements = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(sqlFile), "UTF-8"));
		try {
			StringBuilder statement = new StringBuilder();
			// 0 outside quotes; otherwise the character that opened the string. Only that same
			// character closes it, so an apostrophe inside double quotes stays quoted. The state
			// carries over line ends.
			char quote = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				for (int i = 0; i < line.length(); i++) {
					char c = line.charAt(i);
					if (quote != 0) {
						// A doubled quote, as in 'it''s', closes and at once reopens the string,
						// so the text stays quoted.
						if (c == quote) {
							quote = 0;
						}
					} else if (c == '\'' || c == '"') {
						quote = c;
					} else if (c == '-' && line.startsWith("--", i)) {
						break;
					} else if (c == ';') {
						addStatement(statements, statement);
						// The ';' itself is not kept in the statement.
						continue;
					}
					statement.append(c);
				}
				// Keeps a statement that spans lines from running its words together.
				statement.append('\n');
			}
			// A last statement without a closing ';' still counts.
			addStatement(statements, statement);
		} finally {
			reader.close();
		}
		return statements;
	}

	private static void addStatement(List<String> statements, StringBuilder statement) {
		String sql = statement.toString().trim();
		// Only whitespace, or only comments, between two ';' adds nothing.
		if (sql.length() > 0) {
			statements.add(sql);
		}
		statement.setLength(0);
	}
}
