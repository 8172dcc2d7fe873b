// A small working replacement of the outside library, written for this project.
package com.luciad.util.height;

import java.util.HashMap;
import java.util.Map;

/**
 * Property handling for height provider factories. Retrieving a property removes it from the required
 * properties (so the required map must be modifiable), so that verifyRequiredProperties can report the
 * required properties nobody used.
 */
public class TLcdModelHeightProviderFactoryUtil {
  private TLcdModelHeightProviderFactoryUtil() {
  }

  /** The property from the required (removed there) or else the optional properties; it must be in one of them. */
  public static Object retrieveNecessaryProperty(String aKey, Map<String, Object> aRequiredSFCT, Map<String, Object> aOptional)
      throws TLcdMissingPropertyException {
    if (!containsProperty(aKey, aRequiredSFCT, aOptional)) {
      throw new TLcdMissingPropertyException("Missing property: " + aKey);
    }
    return retrieveProperty(aKey, aRequiredSFCT, aOptional);
  }

  /** The property from the required (removed there) or else the optional properties, null if in neither. */
  public static Object retrieveProperty(String aKey, Map<String, Object> aRequiredSFCT, Map<String, Object> aOptional) {
    if (aRequiredSFCT.containsKey(aKey)) {
      return aRequiredSFCT.remove(aKey);
    }
    return aOptional == null ? null : aOptional.get(aKey);
  }

  public static boolean containsProperty(String aKey, Map<String, Object> aRequired, Map<String, Object> aOptional) {
    return aRequired.containsKey(aKey) || (aOptional != null && aOptional.containsKey(aKey));
  }

  /** A modifiable copy. */
  public static Map<String, Object> copyProperties(Map<String, Object> aProperties) {
    return new HashMap<String, Object>(aProperties);
  }

  /** Throws if required properties are left that no one used. */
  public static void verifyRequiredProperties(Map<String, Object> aRequired) throws TLcdUnsupportedPropertyException {
    if (!aRequired.isEmpty()) {
      throw new TLcdUnsupportedPropertyException("Unsupported required properties: " + aRequired.keySet());
    }
  }
}
