/*
 * Checks that LicenseController.IsLicenseValid accepts one fifteen-digit ID and refuses that ID
 * with its last digit changed, a fourteen-character ID, the ID with a leading space, and null.
 */
package uc.ucdl.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseControllerTest {
    @Test
    public void onlyAListedFifteenCharacterIdPasses() {
        assertTrue(LicenseController.IsLicenseValid("356693037222231"));
        assertFalse(LicenseController.IsLicenseValid("356693037222232"));
        assertFalse(LicenseController.IsLicenseValid("A0000020CCDDAE"));
        assertFalse(LicenseController.IsLicenseValid(" 356693037222231"));
        assertFalse(LicenseController.IsLicenseValid(null));
    }
}
