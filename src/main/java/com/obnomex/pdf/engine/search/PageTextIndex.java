/*
 * Loads one page's word index from a JSON file into a lowercased text buffer, with each word
 * followed by a space, and one rectangle per word. Each rectangle records where its word starts in
 * that buffer, so a text match can be mapped back to positions on the page.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.SizeFormatter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic in-memory page text index
 *
 */
public final class PageTextIndex {

    public StringBuilder text = new StringBuilder();
    public PdfTextRect[] rects = null;

    public static PageTextIndex load(File jsonFile) {

        PageTextIndex result = new PageTextIndex();

        try {
            String jsonText = SizeFormatter.readText(jsonFile);
            JSONObject json = new JSONObject(jsonText);
            JSONArray array = json.getJSONArray("words");

            float pageWidth = (float) json.getDouble("pageWidth");
            float pageHeight = (float) json.getDouble("pageHeight");

            result.rects = new PdfTextRect[array.length()];
            for(int i = 0; i < array.length(); i++) {

                JSONObject obj = array.getJSONObject(i);
                String text = obj.getString("t");

                // This is the word's offset in text. Each word adds its length plus one space, so
                // the words "Foo" and "Bar" start at offsets 0 and 4.
                int start = result.text.length();
                result.text.append(text.toLowerCase());
                result.text.append(' ');//add a space

                // The coordinates are stored as JSON strings, not numbers, so they are parsed by
                // hand; the y values are then flipped against the page height.
                float x1 = Float.parseFloat(obj.getString("x1"));
                float y1 = Float.parseFloat(obj.getString("y1"));
                float x2 = Float.parseFloat(obj.getString("x2"));
                float y2 = Float.parseFloat(obj.getString("y2"));

                //Flip the y coordinates relative to the page height
                result.rects[i] = new PdfTextRect(text, start, pageWidth, pageHeight, x1, Math.min(pageHeight-y1, pageHeight-y2), x2, Math.max(pageHeight-y1, pageHeight-y2));

            }


        } catch(Throwable e) {
            // Any failure, such as a missing file or bad JSON, gives an empty index instead of an
            // error. Clearing the text also drops words appended before the failure, so searches
            // on that page find nothing.
            result.rects = new PdfTextRect[0];
            result.text.setLength(0);
        }


        return result;
    }


}
