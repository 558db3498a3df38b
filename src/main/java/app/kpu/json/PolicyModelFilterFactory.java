/*
 * Filter for IPolicyModel values: a non-null policy is kept only when isPolicyEnabled is true, so
 * null and disabled policies serialize as null.
 */
package app.kpu.json;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;

public class PolicyModelFilterFactory extends TypeFilterFactory {

    public PolicyModelFilterFactory() {
        super(IPolicyModel.class);
    }

    @Override
    public boolean accepts(Object value) {
        IPolicyModel policy = (IPolicyModel) value;

        return (policy == null) ? false : policy.isPolicyEnabled();
    }

}
