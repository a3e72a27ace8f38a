import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ImageProcessor;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Runs both commands as a macro does, with the plugins installed as the start installs them, on
 * src/test/resources/series: bone_0001.dcm and bone_0002.dcm are 4x2, signed 16-bit, pixel spacing
 * 0.025 mm, scaling 4096, slope 1000, offset -250, and slice k stores 2048k at (0,0) and -1024k at
 * (1,0); knee_0001.dcm is of another series. In mgHA/ccm slice 1 holds 250 and -500, slice 2 750 and -750.
 */
public class ScanCo100ImportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A broken run can leave ImageJ waiting on an error dialog
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startImageJ() {
        // plugins.dir has to be set before ImageJ starts, because the plugins are installed when
        // ImageJ builds its menus and IJ.run would not find the commands otherwise.
        System.setProperty("plugins.dir", new File("target/plugins").getAbsolutePath());
        new ImageJ(ImageJ.NO_SHOW);
    }

    // Copies the series into a new folder and returns the path of its first slice
    private String series() throws Exception {
        // The slices are copied so that the Overwrite command writes its output folder into the
        // temporary folder; the knee file comes along so grouping must leave it out.
        for (File file : new File("src/test/resources/series").listFiles())
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        return new File(folder.getRoot(), "bone_0001.dcm").getPath();
    }

    @Test
    public void boneJImportCalibratesTheSeries() throws Exception {
        IJ.run("ScanCo100 BoneJ Import", "choose=[" + series() + "]");
        ImagePlus imp = WindowManager.getCurrentImage();
        Calibration cal = imp.getCalibration();
        assertEquals(2, imp.getStackSize());
        assertEquals("mgHA/ccm", cal.getValueUnit());
        assertEquals(0.025, cal.pixelWidth, 1e-9);
        // Stack slices are numbered from 1, so this is the second slice.
        ImageProcessor ip = imp.getStack().getProcessor(2);
        // Slice 2 stores 4096 and -2048, which give 4096/4096*1000-250 = 750 and
        // -2048/4096*1000-250 = -750.
        assertEquals(750, cal.getCValue(ip.get(0, 0)), 1e-6);
        assertEquals(-750, cal.getCValue(ip.get(1, 0)), 1e-6);
    }

    @Test
    public void overwriteImportWritesCalibratedSlices() throws Exception {
        IJ.run("ScanCo100 Overwrite Import", "choose=[" + series() + "]");
        ImagePlus result = WindowManager.getCurrentImage();
        assertEquals("Calibrated_Output", result.getTitle());
        assertEquals(0.025, result.getCalibration().pixelWidth, 1e-9);
        File output = new File(folder.getRoot(), "Calibrated_Output");
        String[] names = output.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"00001.tif", "00002.tif"}, names);
        // Slice 1 gives 2048/4096*1000-250 = 250 and -1024/4096*1000-250 = -500.
        float[][] expected = {{250, -500}, {750, -750}};
        for (int k = 0; k < names.length; k++) {
            ImageProcessor ip = IJ.openImage(new File(output, names[k]).getPath()).getProcessor();
            assertEquals(32, ip.getBitDepth());
            assertEquals(expected[k][0], ip.getf(0, 0), 1e-3);
            assertEquals(expected[k][1], ip.getf(1, 0), 1e-3);
        }
    }

    @Test
    public void fileWithoutCalibrationTagsStopsEitherCommand() throws Exception {
        String plain = folder.newFile("plain_0001.tif").getPath();
        // This file has the slice name pattern but no calibration tags.
        IJ.saveAsTiff(IJ.createImage("plain", "16-bit", 4, 2, 1), plain);
        for (String command : new String[] {"BoneJ", "Overwrite"}) {
            // Set before each command so the error is recorded rather than shown in a dialog; the
            // abort may come back as a RuntimeException.
            IJ.redirectErrorMessages();
            try {
                IJ.run("ScanCo100 " + command + " Import", "choose=[" + plain + "]");
            } catch (RuntimeException aborted) {
            }
            assertEquals("No calibration data in the chosen file", IJ.getErrorMessage());
        }
    }
}
