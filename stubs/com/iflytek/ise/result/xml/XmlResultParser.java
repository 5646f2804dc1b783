/*
 * STAND-IN for the speech SDK's result parser, which no registry serves: it reads the XML that the
 * stand-in SpeechEvaluator writes into a plain object for Gson.
 */
package com.iflytek.ise.result.xml;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class XmlResultParser {
    public static class Result {
        public String category;
        public String language;
        public String content;
        public float total_score;
        public List<Word> words = new ArrayList<>();
    }

    public static class Word {
        public String content;
        public float score;
    }

    /** The parsed result, or null when the text is not such XML. */
    public Result parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            Result result = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("xml_result".equals(parser.getName())) {
                    result = new Result();
                    result.category = parser.getAttributeValue(null, "category");
                    result.language = parser.getAttributeValue(null, "language");
                    result.content = parser.getAttributeValue(null, "content");
                    result.total_score = Float.parseFloat(parser.getAttributeValue(null, "total_score"));
                } else if ("word".equals(parser.getName()) && result != null) {
                    Word word = new Word();
                    word.content = parser.getAttributeValue(null, "content");
                    word.score = Float.parseFloat(parser.getAttributeValue(null, "score"));
                    result.words.add(word);
                }
            }
            return result;
        } catch (Exception exc) {
            Log.e(XmlResultParser.class.getSimpleName(), "parse: " + exc.getMessage());
            return null;
        }
    }
}
