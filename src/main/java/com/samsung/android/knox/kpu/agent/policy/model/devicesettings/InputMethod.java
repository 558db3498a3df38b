/*
 * Wraps a single package name in an immutable value built through Builder, with equals and
 * hashCode so that instances compare by that name.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import android.text.TextUtils;

import java.util.Objects;

public class InputMethod
{
    public final String mPackageName;

    private InputMethod(Builder builder)
    {
        mPackageName = builder.mPackageName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (!(o instanceof  InputMethod))
        {
            return false;
        }
        final InputMethod i = (InputMethod) o;
        return Objects.equals(i.mPackageName, mPackageName);
    }

    @Override
    public int hashCode()
    {
        // TextUtils.isEmpty is true for both null and "", so both hash to 31 even though equals
        // tells them apart. For example, "abc" gives 31 + 96354 = 96385.
        int result = 31 + (TextUtils.isEmpty(mPackageName) ? 0 : mPackageName.hashCode());
        return result;
    }

    public static class Builder
    {

        private String mPackageName;

        public Builder()
        {
        }

        public Builder inputMethodInfo(String packageName)
        {
            mPackageName = packageName;
            return this;
        }

        public InputMethod build()
        {
            return new InputMethod(this);
        }
    }
}
