package cz.dalteza.inplan.util.credits;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.LineProcessor;
import com.google.common.io.Resources;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A utility for listing the resources InPlan is using.
 * 
 */
public class Credits {
  
  /**
   * Read the resources InPlan has been built with. The used resources are stored in the credits.txt
   * file in the resources of the cz.dalteza.inplan.util.credits package.
   * 
   * @return a list of meta-information about the used resources
   */
  public static List<CreditItem> getCredits() {
    final List<CreditItem> res = Lists.newArrayList();
    
    try {
      Resources.readLines(Credits.class.getResource("credits.txt"), StandardCharsets.UTF_8, new LineProcessor<Void>() {

        @Override
        public boolean processLine(@Nonnull String line) {
          // Each line has the form name;version;url;license;licenseUrl with fields trimmed. Lines
          // with any other field count, blank lines included, are skipped.
          List<String> parts = Lists.newArrayList(Splitter.on(';').trimResults().split(line));
          if (parts.size() == 5) {
            res.add(new CreditItem(
                parts.get(0), parts.get(1), parts.get(2), parts.get(3), parts.get(4)
            ));
          }
          return true;
        }

        @Override
        @Nullable
        public Void getResult() {
          return null;
        }
        
      });
      
    } catch (Exception e) {
      // Any failure while reading, including a missing resource, discards items already parsed, so
      // the caller gets all or none.
      res.clear();
    }
    
    return res;
  }
}
