package cz.dalteza.inplan.util.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Resource bundle over given {@link Properties}.
 */
public class PropertiesResourceBundle extends ResourceBundle {

    private final Properties props;

    public PropertiesResourceBundle(Properties props) {
        this.props = props;
    }

    @Override
    protected Object handleGetObject(String key) {
        return props.getProperty(key);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Enumeration<String> getKeys() {
        return (Enumeration) Collections.enumeration(props.stringPropertyNames());
    }
}
