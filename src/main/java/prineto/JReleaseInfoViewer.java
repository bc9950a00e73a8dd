/*
 * Instantiates a given ReleaseInfo subclass by reflection and presents its eleven values as label
 * and value rows, which getRows builds afresh on every call. showInfo puts the rows into a
 * read-only table window on the Swing event thread, while showText prints the same rows to
 * standard output.
 */
package prineto;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the values of a {@link ReleaseInfo} class in a window or as text.
 */
public class JReleaseInfoViewer {
	private final ReleaseInfo releaseInfo;

	/**
	 * @param release_info_class
	 *            a ReleaseInfo subclass with a constructor without arguments
	 * @throws ReflectiveOperationException
	 *             when the class cannot be instantiated
	 */
	public JReleaseInfoViewer(Class<? extends ReleaseInfo> release_info_class) throws ReflectiveOperationException {
		// The subclass needs an accessible constructor without arguments; otherwise this throws
		// NoSuchMethodException or IllegalAccessException, and an exception from the constructor
		// comes wrapped in InvocationTargetException.
		this.releaseInfo = release_info_class.getDeclaredConstructor().newInstance();
	}

	/**
	 * Returns the label and the value of each piece of information.
	 */
	private String[][] getRows() {
		// The row order here is the display order in both views.
		return new String[][] { { "Project", releaseInfo.getProject() }, { "Version", releaseInfo.getVersion() },
				{ "Build date", String.valueOf(releaseInfo.getBuildDate()) },
				{ "Build time stamp", releaseInfo.getBuildTimeStamp() },
				{ "Build number", releaseInfo.getBuildNumber() }, { "Build revision", releaseInfo.getBuildRevision() },
				{ "Build host", releaseInfo.getBuildHost() }, { "Company", releaseInfo.getCompany() },
				{ "Copyright", releaseInfo.getCopyright() }, { "Mail", releaseInfo.getMail() },
				{ "Home", releaseInfo.getHome() } };
	}

	/**
	 * Opens a window listing the information; closing it ends the program.
	 */
	public void showInfo() {
		// Swing components must be built on the event dispatch thread, so the window is made there
		// and showInfo returns at once.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(releaseInfo.getProject() + " " + releaseInfo.getVersion());
			// Closing the window ends the whole JVM, not only the window.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// The column names are empty since the header is removed next.
			JTable table = new JTable(getRows(), new String[] { "", "" });
			table.setTableHeader(null);
			// Disabled so the cells cannot be edited.
			table.setEnabled(false);
			frame.add(new JScrollPane(table));
			frame.pack();
			// Null centres the window on the screen.
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}

	/**
	 * Prints the information to standard output, one "label: value" a line.
	 */
	public void showText() {
		// A null value prints as "null".
		for (String[] row : getRows())
			System.out.println(row[0] + ": " + row[1]);
	}
}
