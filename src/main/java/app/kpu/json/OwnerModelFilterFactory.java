/*
 * Filter for IOwnerModel values: only a non-null model whose getEnabled is true is kept, and all
 * others serialize as null.
 */
package app.kpu.json;

import com.samsung.android.knox.kpu.agent.policy.model.IOwnerModel;

public class OwnerModelFilterFactory extends TypeFilterFactory {

    public OwnerModelFilterFactory() {
        super(IOwnerModel.class);
    }

    @Override
    public boolean accepts(Object value) {
        IOwnerModel model = (IOwnerModel) value;
        return (model == null) ? false : model.getEnabled();
    }
}
