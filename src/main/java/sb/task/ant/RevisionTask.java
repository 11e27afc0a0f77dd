/*
 * Runs any nested tasks, then appends a "revision=" line to the file named by setFile and keeps
 * the file's existing lines. Missing parent directories are created first. The file is read fully
 * into memory, a blank line and the revision line are added, and the whole list is written back
 * with "\n" line endings.
 */
package sb.task.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * Generates revision file with application current revision info.
 */
public class RevisionTask extends Task implements TaskContainer {

	protected List<Task> tasks = new LinkedList<Task>();

	protected String file;
	protected String revisionNo;

	public void setFile(String file) {
		this.file = file;
	}

	public void setRevisionNo(String revisionNo) {
		this.revisionNo = revisionNo;
	}

	@Override
	public void execute() throws BuildException {
		long start = System.currentTimeMillis();
		for (Task task : tasks) {
			task.execute();
		}
		File targetDir = new File(file);
		File parentDir = targetDir.getParentFile();
		// The parent is null when the path has no directory part, as in "rev.properties", so
		// nothing needs creating.
		if (parentDir != null && !parentDir.exists()) {
			parentDir.mkdirs();
		}

		final List<String> props = new LinkedList<String>();
		BufferedReader reader = null;
		try {
			// A missing file makes this constructor throw. The trace is printed and props stays
			// empty, so the new file holds only the blank line and the revision line.
			reader = new BufferedReader(new FileReader(targetDir));
			String line = reader.readLine();
			while (line != null) {
				props.add(line);
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Example: a file holding "a=1" with revisionNo "42" becomes "a=1", "", "revision=42".
		// Each run appends another such pair. An unset revisionNo is written as "revision=null".
		props.add("");
		props.add("revision=" + revisionNo);

		FileWriter writer = null;
		try {
			// FileWriter truncates the file, which is why the old lines were read into props
			// first.
			writer = new FileWriter(targetDir);
			for (String line : props) {
				writer.write(line);
				writer.write('\n');
			}
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		handleOutput("Done . " + ((double) (System.currentTimeMillis() - start) / 1000) + " sec");
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

}
