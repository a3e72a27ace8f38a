// Stand-in for the Bio-Formats Importer, which no registry here serves: it groups the series as
// Bio-Formats does and reads each file with ImageJ's own reader, as 16-bit with no density calibration.
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.VirtualStack;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;

public class Bio_Formats_Stub implements PlugIn {

    @Override
    public void run(String s) {
        String options = " " + Macro.getOptions() + " ";
        File file = new File(Macro.getValue(options, "open", ""));
        String contains = Macro.getValue(options, "contains", "");
        String[] names = options.contains(" group_files ") ? file.getParentFile().list((dir, name) -> name.contains(contains)) : new String[] {file.getName()};
        Arrays.sort(names);
        boolean virtual = options.contains(" use_virtual_stack ");
        ImagePlus first = IJ.openImage(file.getPath());
        ImageStack stack = !virtual ? new ImageStack(first.getWidth(), first.getHeight()) : new VirtualStack(first.getWidth(), first.getHeight(), null, file.getParent()) {
            // ImageJ's reader puts a table for signed values on each slice; Bio-Formats gives none
            @Override
            public ImageProcessor getProcessor(int n) {
                ImageProcessor ip = super.getProcessor(n);
                ip.setCalibrationTable(null);
                return ip;
            }
        };
        for (String name : names) {
            if (virtual)
                ((VirtualStack) stack).addSlice(name);
            else
                stack.addSlice(name, IJ.openImage(new File(file.getParent(), name).getPath()).getProcessor());
        }
        new ImagePlus(file.getName(), stack).show();
    }
}
