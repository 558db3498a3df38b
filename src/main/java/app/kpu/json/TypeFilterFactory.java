/*
 * Base Gson factory that attaches a FilteredTypeAdapter to the given type and its subtypes, using
 * the subclass's accepts predicate.
 */
package app.kpu.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public abstract class TypeFilterFactory<C> implements TypeAdapterFactory {

    public final Class<C> type;

    public TypeFilterFactory(Class<C> type) {
        this.type = type;
    }

    public abstract boolean accepts(C value);

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Matches on the raw type, so generic parameters are ignored; returning null for other
        // types lets Gson try its next factory.
        if (type.isAssignableFrom(typeToken.getRawType())) {
            // getDelegateAdapter skips this factory, so the wrapped adapter is Gson's normal one
            // and not another filtered adapter.
            return (TypeAdapter<T>) new FilteredTypeAdapter(this,
                    gson.getDelegateAdapter(this, typeToken),
                    gson.getAdapter(JsonElement.class));
        }
        return null;
    }
}
