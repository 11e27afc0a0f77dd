/*
 * Round-trips settings groups through the settings file format. zip writes a temporary jar with a
 * single settings.xml entry, holding either the given XML or the document SettingsBuilder builds
 * from the groups. Settings.getSettingsFromFile then reads that jar back. The first test checks
 * that names, values, a null value and a ColumnSetting's width and position come back in order.
 * The second checks that XML the document type does not allow is refused with a SAXException.
 */
package sb.util.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.SAXException;

import sb.model.ColumnSetting;

public class SettingsBuilderTest {

    /**
     * Only one source is used. When xml is null the groups are serialised; otherwise the groups
     * are ignored. The file is deleted when the JVM exits.
     */
    private File zip(String xml, List<Group> groups) throws Exception {
        File file = File.createTempFile("prefs", ".jar");
        file.deleteOnExit();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry("settings.xml"));
        if (xml != null) {
            out.write(xml.getBytes("UTF-8"));
        } else {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Writes the same DOCTYPE system id that hand-written files carry, as in the second
            // test.
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, Settings.DTD_URL);
            // The transformer writes straight into the open zip entry, and out.close then finishes
            // both the entry and the archive.
            t.transform(new DOMSource(new SettingsBuilder().createSettingsDoc(groups)), new StreamResult(out));
        }
        out.close();
        return file;
    }

    @Test
    public void exportedGroupsAreImportedBack() throws Exception {
        Group language = new Group(SettingsGroup.Language, true);
        language.getOptions().add(new Option("lang", "de"));
        // A null value is expected to come back null, not as an empty string.
        language.getOptions().add(new Option("country", null));
        Group columns = new Group(SettingsGroup.LBColumns, false);
        columns.getOptions().add(new ColumnSetting("Title", 120, 2));

        // The get(0) and get(1) checks assume the groups come back in the order they were written.
        List<Group> read = Settings.getSettingsFromFile(zip(null, Arrays.asList(language, columns)));

        assertEquals(2, read.size());
        assertEquals(SettingsGroup.Language, read.get(0).getValue());
        Option lang = (Option) read.get(0).getOptions().get(0);
        assertEquals("lang", lang.getName());
        assertEquals("de", lang.getValue());
        assertNull(((Option) read.get(0).getOptions().get(1)).getValue());
        ColumnSetting column = (ColumnSetting) read.get(1).getOptions().get(0);
        assertEquals("Title", column.getName());
        assertEquals(120, column.getWidth());
        assertEquals(2, column.getPosition());
    }

    @Test
    public void aFileNotFollowingTheDocumentTypeIsRefused() throws Exception {
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE preferences SYSTEM \"" + Settings.DTD_URL + "\">"
                + "<preferences><group name=\"Language\"><font name=\"x\"/></group></preferences>";
        try {
            Settings.getSettingsFromFile(zip(xml, null));
            // fail throws an AssertionError, which the catch does not take, so the test fails if
            // no SAXException came.
            fail();
        } catch (SAXException expected) {
        }
    }
}
