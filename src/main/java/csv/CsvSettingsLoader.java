/*
 * Builds CsvSettings from loaded Parameter rows. Only rows named MaxDecimals (any letter case)
 * matter: an integer value is applied to the base settings, and any other value is logged and
 * ignored.
 */
package csv;

import cz.dalteza.inplan.tab.TabularLoader;
import cz.dalteza.inplan.tab.csv.CsvSettings;
import cz.dalteza.inplan.util.errlog.ErrorLog;

import java.io.IOException;

import ptqi.model.Parameter;

/**
 * Loads CsvSettings from the "parameters.csv" file.
 */
public class CsvSettingsLoader {
    public static CsvSettings loadCsvSettings(CsvSettings baseSettings, TabularLoader loader, ErrorLog log) throws IOException {
        
        CsvSettings result = baseSettings;
        
        for (Parameter p : loader.load(Parameter.class)) {
            // Rows without a name cannot match any parameter, so they are skipped.
            if (p.name == null) 
                continue;
            
            if (p.name.equalsIgnoreCase("MaxDecimals")) {
                try {
                    int v = Integer.parseInt(p.value);
                    // Each match starts from baseSettings, not from result, so when several
                    // MaxDecimals rows parse, only the last one takes effect.
                    result = baseSettings.withMaxFractionalDigits(v);
                } catch (Exception e) {
                    log.add(0, "parameters.csv.maxdecimals.invalid",
                            "param", p.name,
                            "val", p.value);
                }
            }
        }
        
        return result;
    }
}
