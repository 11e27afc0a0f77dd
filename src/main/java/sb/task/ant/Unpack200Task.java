package sb.task.ant;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * Unpacks every Pack200 file under the given dir back into a jar, deleting the pack file.
 */
public class Unpack200Task extends Task implements TaskContainer {

	protected List<Task> tasks = new LinkedList<Task>();

	protected PackFilter packFilter = new PackFilter();

	protected String dir;

	protected Pack200.Unpacker unpacker = Pack200.newUnpacker();

	public void setDir(String dir) {
		this.dir = dir;
	}

	@Override
	public void execute() throws BuildException {
		long start = System.currentTimeMillis();

		for (Task task : tasks) {
			task.execute();
		}

		File targetDir = new File(dir);
		unpackDir(targetDir);

		handleOutput("Done . " + ((double) (System.currentTimeMillis() - start) / 1000) + " sec");
	}

	private void unpackDir(File parent) {
		// The filter keeps directories so recursion can descend; files count only if their name
		// ends in "pack" in any case.
		File[] packs = parent.listFiles(packFilter);
		for (File file : packs) {
			if (file.isDirectory()) {
				unpackDir(file);
			} else {
				JarOutputStream outputStream = null;
				try {

					String pathname = file.getAbsolutePath();

					// strip the ".pack" suffix
					File resultFile = new File(pathname.substring(0, pathname.length() - 5));
					handleOutput(resultFile.getAbsolutePath());

					outputStream = new JarOutputStream(new FileOutputStream(resultFile));
					unpacker.unpack(file, outputStream);
					// The pack file is deleted only after it was unpacked successfully.
					file.delete();
				} catch (IOException ioe) {
					throw new BuildException("Failed to unpack " + file.getAbsolutePath(), ioe);
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							// Close failures are reported through Ant's error output, unlike
							// unpack failures, which fail the build.
							handleErrorOutput(e.getMessage());
						}
					}
				}
			}
		}
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

	public static class PackFilter implements FileFilter {

		private final static String PACK = "pack";

		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(PACK);
		}
	}

}
