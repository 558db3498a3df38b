/*
 * Gson adapter that wraps a type's normal adapter and checks a TypeFilterFactory predicate. On
 * write, a rejected value becomes JSON null; on read, the JSON goes to the normal adapter with no
 * filtering.
 */
package app.kpu.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class FilteredTypeAdapter extends TypeAdapter<Object> {

    public final TypeFilterFactory filter;
    public final TypeAdapter delegate;
    public final TypeAdapter elementAdapter;

    public FilteredTypeAdapter(TypeFilterFactory filter, TypeAdapter delegate, TypeAdapter elementAdapter) {
        this.filter = filter;
        this.delegate = delegate;
        this.elementAdapter = elementAdapter;
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        JsonElement tree = (JsonElement) delegate.toJsonTree(value);
        // Values that the filter rejects are written as null.
        if (!filter.accepts(value)) {
            tree = null;
        }
        // The JsonElement adapter writes a null tree as JSON null, which is how rejected values
        // appear in the output.
        elementAdapter.write(out, tree);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        JsonElement tree = (JsonElement) elementAdapter.read(in);
        try {
            // The whole element is buffered as a tree and replayed to the delegate; a checked
            // IOException is rethrown as Gson's unchecked JsonIOException.
            return delegate.read(new JsonTreeReader(tree));
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
