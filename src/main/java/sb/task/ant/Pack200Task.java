/*
 * Runs any nested Ant tasks, then walks the directory given by setDir recursively and rewrites
 * each matching jar as a gzip-compressed Pack200 stream under its own name. One packer, configured
 * in the constructor, is shared by every file. Each jar is packed into a sibling ".pack" file,
 * which takes the jar's name only after the jar has been deleted.
 */
package sb.task.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarFile;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * Packs every jar under the given dir with Pack200 and gzip, replacing the original jar.
 */
public class Pack200Task extends Task implements TaskContainer {

	private final static String JAR = "jar";

	protected List<Task> tasks = new LinkedList<Task>();

	protected String dir;

	protected Pack200.Packer packer = Pack200.newPacker();

	public Pack200Task() {
		// These settings keep the entries in their original order and use the highest packing
		// effort (9) for every jar this task packs.
		packer.properties().put("pack.keep.file.order", "true");
		packer.properties().put("pack.effort", "9");
	}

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
		packDir(targetDir);

		handleOutput("Done . " + ((double) (System.currentTimeMillis() - start) / 1000) + " sec");
	}

	private void packDir(File parent) {
		File[] packs = parent.listFiles();
		for (File file : packs) {
			if (file.isDirectory()) {
				packDir(file);
			} else {
				// The test ignores case and has no dot, so "a.JAR" matches, and so does any other
				// name that ends in "jar".
				if (file.getName().toLowerCase().endsWith(JAR)) {
					try {
						handleOutput(file.getAbsolutePath());

						JarFile jar = new JarFile(file);
						File resultFile = new File(file.getAbsolutePath() + ".pack");
						OutputStream outputStream = new GZIPOutputStream(new FileOutputStream(resultFile));
						packer.pack(jar, outputStream);

						outputStream.close();
						jar.close();

						// The rename needs the original name to be free, so it runs only after a
						// successful delete. If the delete fails, the jar is left as it was and
						// the ".pack" file stays beside it.
						if (file.delete()) {
							resultFile.renameTo(file);
						}
					} catch (IOException ioe) {
						// An I/O failure is only printed and the walk goes on to the next file, so
						// the build does not fail.
						ioe.printStackTrace();
					}
				}
			}
		}
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

}
