/*
 * Writes a properties-style versions file that lists each file under a directory with its MD5
 * checksum. execute runs nested tasks, then has Ant's Checksum task write a ".MD5" file beside
 * every file. It writes the version, date and description header lines, and writeVersion walks the
 * tree to copy each sidecar's digest. A Delete task then removes the sidecars. The length field is
 * set in execute before writeVersion runs, and writeVersion relies on it to turn absolute paths
 * into relative ones.
 */
package sb.task.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.taskdefs.Checksum;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;

/**
 * Generates versions file with md5 for each file in the given dir.
 */
public class VersioningTask extends Task implements TaskContainer {

	/**
	 * The pattern writes the zone offset without a colon, such as "+0100".
	 */
	SimpleDateFormat ISO8601TZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	protected List<Task> tasks = new LinkedList<Task>();

	protected String dir;

	protected String file;

	protected String version;

	protected String buildNumber;

	protected MD5Filter filter = new MD5Filter();

	/**
	 * This is the length of the root's absolute path plus one for the separator. For root "/out"
	 * it is 5, so "/out/lib/a.jar.MD5" becomes "lib/a.jar".
	 */
	protected int length;

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public void execute() throws BuildException {
		long start = System.currentTimeMillis();
		for (Task task : tasks) {
			task.execute();
		}

		FileWriter writer = null;
		try {
			File targetDir = new File(dir);
			length = targetDir.getAbsolutePath().length() + 1;

			Checksum checksum = new Checksum();
			// With Ant's defaults, Checksum uses MD5 and writes each digest to a sibling file that
			// ends in ".MD5". writeVersion and the Delete step both depend on that suffix.
			prepareTask(checksum);

			FileSet set = new FileSet();
			set.setProject(getProject());
			set.setDir(targetDir);
			set.setIncludes("**/*");
			checksum.addFileset(set);

			checksum.execute();

			writer = new FileWriter(file);
			writer.write("version=");
			writer.write(version);
			writer.write('-');
			writer.write(buildNumber);
			writer.write('\n');
			writer.write("date=");
			writer.write(ISO8601TZ.format(new Date()));
			writer.write('\n');
			writer.write("description=");
			// Example: version "1.2" and buildNumber "7" give "version=1.2-7" and
			// "description=Selnovik 1.2 (7) test build".
			writer.write("Selnovik " + version + " (" + buildNumber + ") test build");
			writer.write('\n');

			writeVersion(targetDir, writer);

			// The sidecars are deleted only after writeVersion has read them.
			Delete delete = new Delete();
			prepareTask(delete);
			delete.setDir(targetDir);
			delete.setIncludes("**/*.MD5");
			delete.execute();

			handleOutput("Done . " + ((double) (System.currentTimeMillis() - start) / 1000) + " sec");
		} catch (Exception e) {
			// Any failure, including one raised inside writeVersion, stops the build. The finally
			// block still flushes and closes the writer.
			throw new BuildException(e);
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					handleErrorOutput(e.getMessage());
				}
			}
		}
	}

	/**
	 * Tasks created with new carry no project or location. Copying this task's context lets
	 * Checksum and Delete run inside the same build.
	 */
	protected void prepareTask(Task task) {
		task.setOwningTarget(getOwningTarget());
		task.setLocation(getLocation());
		task.setProject(getProject());
		task.setRuntimeConfigurableWrapper(getRuntimeConfigurableWrapper());
	}

	protected void writeVersion(File sum, FileWriter writer) {
		if (sum.isDirectory()) {
			// The filter keeps directories and names that end in "MD5" in any case, so the
			// checksummed files themselves are skipped and only their sidecars are read.
			File[] files = sum.listFiles(filter);
			for (File child : files) {
				writeVersion(child, writer);
			}
		} else {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(sum));
				// Only the first line is taken as the digest, which is where Ant's default
				// checksum format places it.
				String checkSumm = reader.readLine();
				String currFile = sum.getAbsolutePath();
				// Backslashes become "/" so that entries match across platforms.
				currFile = currFile.replaceAll("\\\\", "/");
				// relative path without the ".MD5" suffix
				String result = currFile.substring(length, currFile.length() - 4) + ':' + checkSumm + '\n';
				writer.write(result);
			} catch (Exception e) {
				throw new BuildException(e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						handleErrorOutput(e.getMessage());
					}
				}
			}
		}
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

	public static class MD5Filter implements FileFilter {

		private final static String MD5 = "MD5";

		@Override
		public boolean accept(File pathname) {
			// The name is upper-cased before the test, so ".md5" and ".MD5" both pass.
			return pathname.isDirectory() || pathname.getName().toUpperCase().endsWith(MD5);
		}
	}
}
