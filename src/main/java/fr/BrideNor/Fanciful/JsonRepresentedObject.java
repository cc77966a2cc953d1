/*
 * Declares a contract for objects that serialize themselves through a Gson JsonWriter.
 */
package fr.BrideNor.Fanciful;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

interface JsonRepresentedObject {
    void writeJson(JsonWriter writer) throws IOException;
}
