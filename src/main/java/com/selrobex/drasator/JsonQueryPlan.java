/*
 * Converts the text that explains a query into a JSON object holding prefixes, dataset, the plan
 * tree and, when present, profiler figures. renderAsJson splits the text into lines, strips
 * comments and drops everything up to the "The Query Plan:" marker. It then reads the profiler
 * header and removes prefix and dataset lines from the front before passing the rest to
 * jsonifyPlanNode. The tree is rebuilt from indentation: the first overload measures each line's
 * leading tree characters, and the second recurses over sublists whose first line is the node and
 * whose lines at the next indent start its children.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Numbers;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>Takes the string representation of an execution plan and converts it to a JSON tree</p>
 */
public final class JsonQueryPlan {

	/**
	 * Matches a leading number that may contain dots and may end in one capital letter, followed
	 * by a space, comma or semicolon; "3.5M, max" yields "3.5M". A number with nothing after it on
	 * the line does not match.
	 */
	private static final Pattern NEXT_NUMBER = Pattern.compile("^(\\d(\\d|\\.)*[A-Z]?)(\\s|,|;).*$");
    private static final Pattern QUERY_TIME = Pattern.compile(".*Query executed in\\s(?<time>\\S+)\\sms.+$");
    private static final Pattern QUERY_RESULTS = Pattern.compile(".*returned\\s(?<results>\\S+)\\sresult.+$");
    private static final Pattern QUERY_MEMORY = Pattern.compile("^Total used memory:\\s(?<mem>\\S+)(,.+$|$)");
    private static final Pattern PRE_EXECUTION = Pattern.compile(".*Pre-execution.*:\\s(?<time>\\S+)\\sms.+$");

	/**
	 * Takes a list of lines that represent a nested query plan and converts it to a JSON tree
	 * @throws JSONException
	 */
	private static JSONObject jsonifyPlanNode(final List<String> thePlanNode) throws JSONException {
		// Group 1 is the indent, made of whitespace and tree-drawing characters, and its length is
		// used as the nesting depth; group 2 is the node text.
		Pattern aMagicRegex = Pattern.compile("^([\\s│+─`]*)(.*)$");
		List<String> aJustNodes = Lists.newArrayList();
		List<Integer> aWhitespaceLength = Lists.newArrayList();
		thePlanNode.forEach(
			theNode -> {
				Matcher m = aMagicRegex.matcher(theNode);
				if (m.find()) {
					aWhitespaceLength.add(m.group(1).length());
					aJustNodes.add(m.group(2));
				}
			}
		);
		return jsonifyPlanNode(aJustNodes, aWhitespaceLength);
	}

	/**
	 * Takes a list of lines that represent a nested query plan and converts it to a JSON tree
	 * @throws JSONException
	 */
	private static JSONObject jsonifyPlanNode(final List<String> thePlanNode, final List<Integer> theWhitespaces) throws JSONException {
		JSONObject aObj = new JSONObject();
		StringBuilder aAllLines = new StringBuilder(thePlanNode.get(0));
		int offset = 0;
		// A node's text can span several lines, because each line ending in ";" pulls in the next
		// one. For lines "A;", "B", "C", the text is "A\nB" and offset ends at 1, the last line
		// that belongs to this node.
		while (thePlanNode.get(offset).endsWith(";")) {
			aAllLines.append("\n");
			aAllLines.append(thePlanNode.get(++offset));
		}
		final String aLine = aAllLines.toString().trim();
		String aLabel = aLine;

		// check for #-cardinality and apply it.
		Pattern aNodeWithCardinalityRegex = Pattern.compile("^(.*)\\s\\[#(.*)\\].*$");
		// A trailing "[#n]" holds the cardinality: for "Scan [#1.2M]" the label becomes "Scan" and
		// "1.2M" is converted with Numbers.fromReadable.
		Matcher aMatcher = aNodeWithCardinalityRegex.matcher(aLine);
		if (aMatcher.find()) {
			aLabel = aMatcher.group(1).trim();
			aObj.put("cardinality", Numbers.fromReadable(aMatcher.group(2).replace("#", "")));
		}
		// Profiler figures are read from the full joined line, before the label is cut down.
		jsonifyProfilerData(aLine, aObj);

		// Fixes the openning of curvly brackets discrepancy of basic graph patterns
		if (aLabel.equals("{")) {
			aObj.put("label", "GroupGraphPattern");
		} else if (aLabel.endsWith("{")) {
			aObj.put("label", aLabel.substring(0, aLabel.length() - 1).trim());
		} else {
			aObj.put("label", aLabel);
		}

		JSONArray aChildren = new JSONArray();
		// The first line after this node fixes the child indent, and every later line with exactly
		// that indent starts a sibling. VirtualGraph nodes, and nodes with no lines after them,
		// get an empty children array.
		if (!isTerminalNode(aLabel) && theWhitespaces.size() > offset + 1) { // If this is not a leaf
			final int aChildIndent = theWhitespaces.get(offset + 1);
			List<Integer> aIndexesOfChildren = IntStream.range(offset + 1, theWhitespaces.size()).boxed().filter(idx -> theWhitespaces.get(idx).equals(aChildIndent)).collect(Collectors.toList());
			if (aIndexesOfChildren.size() == 1) { // If there is only one child node, then the rest of the lines are part of this node!
				aChildren.put(jsonifyPlanNode(thePlanNode.subList(offset + 1, thePlanNode.size()), theWhitespaces.subList(offset + 1, theWhitespaces.size())));
			}
			else {
				for (int j = 0; j < aIndexesOfChildren.size(); j++) {
					// Fixes the closing of basic graph patterns discrepancy
					if (!thePlanNode.get(aIndexesOfChildren.get(j)).equals("}")) {
						Integer aStart = aIndexesOfChildren.get(j);
						// Each child spans from its own start to the next sibling's start, or to
						// the end of the list. Child starts at 1 and 4 in 7 lines give the ranges
						// [1,4) and [4,7).
						Integer aEnd = j < aIndexesOfChildren.size() - 1 ? aIndexesOfChildren.get(j + 1) : theWhitespaces.size();
						aChildren.put(jsonifyPlanNode(thePlanNode.subList(aStart, aEnd), theWhitespaces.subList(aStart, aEnd)));
					}
				}
			}
		}
		aObj.put("children", aChildren);
		return aObj;
	}

	private static boolean isTerminalNode(final String planNodeLine) {
		// Lines below a VirtualGraph node are never turned into children.
		return planNodeLine.startsWith("VirtualGraph");
	}

	private static void jsonifyProfilerData(final String theLine, final JSONObject theObj) throws JSONException {
		String results = " results: ";
		String wt = " wall time: ";
		String mem = " memory: ";
		String spilled = " spilled to disk: ";

		// Each figure is found by its label text and stored as raw text such as "3.5M", not as a
		// number.
		parseNumber(theLine, wt, "time", theObj);
		parseNumber(theLine, mem, "memory", theObj);
		parseNumber(theLine, spilled, "spilled", theObj);
		parseNumber(theLine, results, "results", theObj);

		if (theLine.contains("with gaps")) {
			// The flag is stored as the string "true", not as a JSON boolean.
			theObj.put("gaps", "true");
		}
	}

	private static void parseNumber(final String theLine, final String thePattern, final String theKey, final JSONObject theObj) throws JSONException {
		String toParse;
		String total = "{total=";
		// Uses the first occurrence of the label and skips an optional "{total=" wrapper, so "
		// memory: {total=3.5M, max=…" stores "3.5M". If no number matches there, the key stays
		// unset.
		final int idx = theLine.indexOf(thePattern);
		if (idx >= 0) {
			toParse = theLine.substring(idx + thePattern.length());
			if (toParse.startsWith(total)) {
				toParse = toParse.substring(total.length());
			}
			Matcher matcher = NEXT_NUMBER.matcher(toParse);
			if (matcher.matches()) {
				theObj.put(theKey, matcher.group(1).trim());
			}
		}
	}

	private static String stripTrailingComment(final String s) {
		// A line that begins with "#" becomes empty; otherwise everything from the last " # " on
		// is cut, so "Scan # note" becomes "Scan".
		if (s.startsWith("#")) {
			return "";
		}
		int idx = s.lastIndexOf(" # ");
		return idx < 0 ? s : s.substring(0, idx);
	}
	/**
	 * <p>Takes the string representation of an explained query plan and creates a JSON object out of it.</p>
	 */
    public static JSONObject renderAsJson(final String theExplain) throws JSONException {
        JSONObject aRoot = new JSONObject();
		List<String> aList = Arrays.asList(theExplain.split("\\n"));
		aList = aList.stream().map(JsonQueryPlan::stripTrailingComment).collect(Collectors.toList());
        // If the marker is absent, indexOf gives -1 and the whole list is kept.
        aList = aList.subList(aList.indexOf("The Query Plan:") + 1, aList.size());
		int aProfileHeaderIndex = aList.indexOf("Profiling results:");

		int aStart = 0;
		if (aProfileHeaderIndex >= 0) {
			JSONObject aProfilerHeader = new JSONObject();
            // aStart points past the profiler header, so the prefix scan below does not read
            // profiler lines.
            aStart = jsonifyProfilerHeader(aList, aProfilerHeader, aProfileHeaderIndex);
			aRoot.put("profiler", aProfilerHeader);
		}

        JSONObject aPrefixes = new JSONObject();
        Pattern aPrefixPattern = Pattern.compile("prefix(\\s*\\S*):\\s*<(\\S+)>");
        // Blank lines and prefix declarations are consumed in order. The first other line cuts the
        // list so that it begins there; if no such line exists, the list is left uncut.
        for (int i = aStart; i < aList.size(); i++) {
            if (aList.get(i).trim().equals("")) {
                continue; //Skip all newlines...
            }
            Matcher aMatcher = aPrefixPattern.matcher(aList.get(i).trim());
            if (aMatcher.find()) {
                aPrefixes.put(aMatcher.group(1).trim(), aMatcher.group(2).trim());
                continue;
            }
			aList = aList.subList(i, aList.size());
            break;
        }

		JSONObject aDataset = new JSONObject();
		String aDatasetStr;
		// Each leading dataset line is consumed. Its graph is appended under the keyword with
		// spaces turned into underscores, so "FROM NAMED <g>" adds "g" to "from_named". "from
		// named" is tested before "from" so named graphs are not filed under "from". Lines are
		// lowercased first, so graph names are stored lowercased.
		while (true) {
			aDatasetStr = aList.get(0).toLowerCase();
			Optional<String> aPossibleMatch = Lists.newArrayList("from named", "from", "insert into", "delete from")
				.stream()
				.filter(aDatasetStr::startsWith)
				.findFirst();
			if (aPossibleMatch.isPresent()) {
				String scopeStr = aPossibleMatch.get();
				String aGraph = aDatasetStr.substring(scopeStr.length()).trim();
				String scopeKey = scopeStr.toLowerCase().replace(" ", "_");
				if (aGraph.startsWith("<")) {
					aGraph = aGraph.substring(1, aGraph.length() - 1);
				}
				if (!aDataset.has(scopeKey)) {
					aDataset.put(scopeKey, new JSONArray());
				}
				aDataset.getJSONArray(scopeKey).put(aGraph);
			} else { // If we no longer find Dataset information, stop.
				break;
			}
			aList = aList.subList(1, aList.size());
		}

		// Everything that follows the dataset lines is treated as the plan.
		JSONObject aPlan = jsonifyPlanNode(aList);
        return aRoot.put("prefixes", aPrefixes).put("dataset", aDataset).put("plan", aPlan);
    }

    private static int jsonifyProfilerHeader(final List<String> theLines, final JSONObject theProfilerHeader,
                                             final int theProfileHeaderIndex) throws JSONException {
        // Returns the index of the first blank, prefix or "From" line, which is where the header
        // ends; if there is no such line, it returns the list size.
        for (int i = theProfileHeaderIndex; i < theLines.size(); i++) {
            String line = theLines.get(i).trim();
            if (line.startsWith("Query executed in")) {
                Matcher matcher = QUERY_TIME.matcher(line);
                if (matcher.matches()) {
                    String time = matcher.group("time");
                    if (!Strings.isNullOrEmpty(time)) {
                        theProfilerHeader.put("time", time);
                        theProfilerHeader.put("time unit", "ms");
                    }
                }
                // Results are matched only on the text from the last " and returned " onward,
                // separately from the time pattern.
                int resIndex = line.lastIndexOf(" and returned ");
                if (resIndex >= 0) {
                    matcher = QUERY_RESULTS.matcher(line.substring(resIndex));
                    if (matcher.matches()) {
                        theProfilerHeader.put("results", matcher.group("results"));
                    }
                }
                int errIndex = line.lastIndexOf("hit an error:");
                if (errIndex >= 0) {
                    // Skips "hit an error:" plus one following character, normally a space, and
                    // keeps the rest as the error text.
                    theProfilerHeader.put("error", line.substring(errIndex + "hit an error:".length() + 1));
                }
            } else if (line.startsWith("Total used memory: ")) {
                Matcher matcher = QUERY_MEMORY.matcher(line);
                if (matcher.matches()) {
                    String mem = matcher.group("mem");
                    if (!Strings.isNullOrEmpty(mem)) {
                        theProfilerHeader.put("memory", mem);
                    }
                }
            } else if (line.startsWith("Pre-execution")) {
                Matcher matcher = PRE_EXECUTION.matcher(line);
                if (matcher.matches()) {
                    String time = matcher.group("time");
                    if (!Strings.isNullOrEmpty(time)) {
                        theProfilerHeader.put("pre-execution", time);
                    }
                }
            } else if (line.isEmpty() || line.startsWith("prefix") || line.startsWith("From")) {
                return i;
            }
        }

        return theLines.size();
    }
}
