/*
 * Holds an immutable language and country pair, set together through Builder.systemLocaleInfo,
 * with equals and hashCode comparing both strings.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import android.text.TextUtils;

import java.util.Objects;

public class SystemLocale
{
    public final String mLanguage;
    public final String mCountry;

    private SystemLocale(Builder builder)
    {
        mLanguage = builder.mLanguage;
        mCountry = builder.mCountry;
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
        if (!(o instanceof  SystemLocale))
        {
            return false;
        }
        final SystemLocale s = (SystemLocale) o;
        return !(!Objects.equals(s.mLanguage, mLanguage) || !Objects.equals(s.mCountry, mCountry));
    }

    @Override
    public int hashCode()
    {
        // Null and "" both add 0 through TextUtils.isEmpty. For example, language "en" with a null
        // country gives 31 + 3241 = 3272, then 31 * 3272 + 0 = 101432.
        int result = 31 + (TextUtils.isEmpty(mLanguage) ? 0 : mLanguage.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mCountry) ? 0 : mCountry.hashCode());
        return result;
    }

    public static class Builder
    {

        private String mLanguage;
        private String mCountry;

        public Builder()
        {
        }

        /**
         * Sets both parts in one call. Neither value is checked, so null or any text is kept as
         * passed.
         */
        public Builder systemLocaleInfo(String language, String country)
        {
            mLanguage = language;
            mCountry = country;
            return this;
        }

        public SystemLocale build()
        {
            return new SystemLocale(this);
        }
    }

}
