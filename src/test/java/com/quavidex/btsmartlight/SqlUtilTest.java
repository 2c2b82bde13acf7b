/*
 * Checks SqlUtil's profile and device storage through its static methods. Profile names can be
 * taken only once until they are deleted. Device values (colour, point, brightness, profile) are
 * kept per address, defaults come back for unknown addresses, and a second insert of an address
 * changes nothing. Each test deletes its own rows because the database outlives a test.
 */
package com.quavidex.btsmartlight;

import static org.junit.Assert.*;

import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.base.ProfileInfo;
import com.quavidex.btsmartlight.utils.SqlUtil;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage that colours and profiles rest on. The database outlives a test (static DatabaseHelper), so rows are removed at the end. */
@RunWith(RobolectricTestRunner.class)
public class SqlUtilTest {

    @Test
    public void profileNameIsTakenOnceUntilDeleted() {
        String name = "SqlUtilTest profile";
        assertTrue(SqlUtil.insertProfile(new ProfileInfo(name, "123456")));
        // A duplicate name is refused, and the first row's colour stays.
        assertFalse(SqlUtil.insertProfile(new ProfileInfo(name, "654321")));
        assertEquals("123456", SqlUtil.queryRgb(name));
        // queryProfile fills the list it is given; exactly one row may carry this name.
        assertEquals(1, SqlUtil.queryProfile(new ArrayList<>()).stream().filter(p -> p.getName().equals(name)).count());
        SqlUtil.deleteProfile(name);
        assertNull(SqlUtil.queryRgb(name));
        assertTrue(SqlUtil.insertProfile(new ProfileInfo(name, "654321")));
        assertEquals("654321", SqlUtil.queryRgb(name));
        SqlUtil.deleteProfile(name);
    }

    @Test
    public void colourPointBrightnessAndProfileAreKeptPerLight() {
        String a = "5A:00:00:00:00:0A";
        String b = "5A:00:00:00:00:0B";
        // Updating an address with no row creates none; the queries after it return defaults: null
        // colour, "0,0", 255 and 0.
        SqlUtil.updateRGB(a, "FE0100");
        assertFalse(SqlUtil.queryDeviceExist(a));
        assertNull(SqlUtil.queryDeviceRgb(a));
        assertEquals("0,0", SqlUtil.queryXY(a));
        assertEquals(255, SqlUtil.queryDeviceBright(a));
        assertEquals(0, SqlUtil.queryDeviceProfile(a));

        SqlUtil.insertDevice(new DeviceInfo(a, 0, "A", 0, 0, -1, "103.0,103.0", "FF", "FFFFFF"));
        SqlUtil.insertDevice(new DeviceInfo(b, 0, "B", 0, 0, -1, "103.0,103.0", "FF", "FFFFFF"));
        SqlUtil.updateRGB(a, "FE0100");
        SqlUtil.updateXY(a, "100.0,23.0");
        SqlUtil.updateBright(a, 128);
        SqlUtil.updateProfile(a, 4);
        // Inserting an existing address keeps the stored row, so the earlier updates and the name
        // "A" survive.
        SqlUtil.insertDevice(new DeviceInfo(a, 0, "A again", 0, 0, 1, "0,0", "FF", "FFFFFF"));

        assertEquals("FE0100", SqlUtil.queryDeviceRgb(a));
        assertEquals("100.0,23.0", SqlUtil.queryXY(a));
        assertEquals(128, SqlUtil.queryDeviceBright(a));
        assertEquals(4, SqlUtil.queryDeviceProfile(a));
        assertEquals("A", SqlUtil.queryName(a));
        // Device b keeps its inserted values, untouched by the updates to a; its brightness comes
        // back as the string "FF".
        DeviceInfo other = SqlUtil.queryDevice(b);
        assertEquals("FFFFFF", other.getRgb());
        assertEquals("103.0,103.0", other.getXy());
        assertEquals("FF", other.getBright());
        assertEquals(-1, other.getProfile());

        SqlUtil.deleteDevice(a);
        SqlUtil.deleteDevice(b);
        assertFalse(SqlUtil.queryDeviceExist(a));
        assertNull(SqlUtil.queryDevice(b));
    }
}
