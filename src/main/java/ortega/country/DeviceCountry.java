/*
 * Reports the country code of the device's default locale.
 */
package ortega.country;

import java.util.Locale;

public class DeviceCountry {
   public static String GetCountry() {
      return Locale.getDefault().getCountry();
   }
}
