// Stand-in for the host platform: the value of a multi-language property.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
