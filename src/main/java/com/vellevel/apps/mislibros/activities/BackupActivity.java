/*
 * Screen that writes the book data to a ".books" backup file and restores it, on external storage
 * or in the app's internal files directory. Each button records the pending operation and a mail
 * flag, then checkSDCard and checkSDPermissions choose between external storage, a runtime
 * permission request, or internal storage; onRequestPermissionsResult and onResume continue the
 * flow once the permission dialog closes. Exports run in AsyncExport; imports go through a file
 * selection dialog, a confirmation dialog and AsyncImport, and both report back through
 * processFinish, which re-enables the buttons and shows the outcome. The fields operation,
 * sendMail, filePath and justAskedPermissions carry state between these separate callbacks.
 */
package com.vellevel.apps.mislibros.activities;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.dialogs.MyAlertDialog;
import com.vellevel.apps.mislibros.dialogs.MyConfirmationDialog;
import com.vellevel.apps.mislibros.dialogs.MyLoadingDialog;
import com.vellevel.apps.mislibros.dialogs.MySelectDialog;
import com.vellevel.apps.mislibros.export.AsyncExport;
import com.vellevel.apps.mislibros.export.AsyncExportResult;
import com.vellevel.apps.mislibros.export.AsyncImport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class BackupActivity extends AppCompatActivity
							implements MyConfirmationDialog.OnDialogCloseListener, MySelectDialog.OnDialogCloseListener, AsyncExportResult{
	
	/**
	 * Matched in onRequestPermissionsResult to recognise the storage permission request made by
	 * askForPermissions.
	 */
	public static final int REQUEST_CODE_PERMISSIONS = 111;
	/**
	 * When true, a successful export opens an email chooser with the file instead of showing a
	 * success alert.
	 */
	private boolean sendMail;
	// UI references
	Button btnExport;
	Button btnImport;
	Button btnExportByMail;
	private MyLoadingDialog loadingDialog;
	/**
	 * Target path of the current export, or the backup chosen for import; set by exportTo or
	 * onItemClick and read when the async task starts.
	 */
	private String filePath;
	private boolean justAskedPermissions = false;
	/**
	 * Holds "export" or "import"; set by the button handlers and dispatched by operateToSDCard and
	 * operateToLocalStorage.
	 */
	private String operation;
	/**
	 * Dialog tags let the shared dialog callbacks tell which dialog answered.
	 */
	public static final String DIALOG_CONFIRM_IMPORT = "dialog_confirm_import";
	public static final String DIALOG_SELECTION = "dialog_selection";
	ContextWrapper cw; 

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null)		
			ab.setDisplayHomeAsUpEnabled(true);

		findViewsById();

		// With external storage mounted the export waits on the permission check; otherwise it
		// goes straight to internal storage.
		btnExport.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
				try
				{
					operation = "export";
					sendMail = false;
					
					if (checkSDCard())
						checkSDPermissions(getApplicationContext());
					else
					{
						exportToLocalStorage();							
					}
				}
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext() , getString(R.string.error_exportacion), Toast.LENGTH_LONG).show();
				}
			}
		});

		btnImport.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
				try
				{
					operation = "import";
					sendMail = false;
					
					if (checkSDCard())
						checkSDPermissions(getApplicationContext());
					else
					{
						importFromLocalStorage();					
					}
				}
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext() , getString(R.string.error_importacion), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Mail export is only offered from external storage; with no mounted medium it shows a
		// message and writes no backup.
		btnExportByMail.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
				try
				{
					operation = "export";
					sendMail = true;
					
					if (checkSDCard())
						checkSDPermissions(getApplicationContext());
					else
					{
						Toast.makeText(getApplicationContext() , R.string.perm_required_send, Toast.LENGTH_LONG).show();					
					}															
				}				
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext() , getString(R.string.error_exportacion), Toast.LENGTH_LONG).show();
				}															
			}
		});
	}

	private void findViewsById()
	{
		btnExport = (Button) findViewById(R.id.btnExport);	
		btnExportByMail = (Button) findViewById(R.id.btnExportMail);	
		btnImport = (Button) findViewById(R.id.btnImport);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Shows the options menu without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch(id)
		{
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	private void importFromLocalStorage()
	{
		String path = pathToLocalStorage();
		importFrom(path);
	}

	/**
	 * Returns the app's private files directory, storing the wrapper in cw as a side effect.
	 */
	private String pathToLocalStorage() 
	{
		cw = new ContextWrapper(getApplicationContext());	
		return cw.getFilesDir().getAbsolutePath();
	}

	private void importFromSDCard()
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		importFrom(path);
	}
	
	/**
	 * The internal files directory is always searched, and path is searched too when it differs
	 * ignoring case, so an external-storage import also lists internal backups. Paths are sorted
	 * as plain strings; because getNewFileName puts the date right after a fixed prefix, backups
	 * in one directory sort oldest first, grouped by directory.
	 */
	private void importFrom(String path)
	{
		//Obtain files with backups
		ArrayList<String> backups = new ArrayList<>();
		String localPath = pathToLocalStorage();
		lookupBooksFiles(localPath, backups);
		
		if (!localPath.equalsIgnoreCase(path))
			lookupBooksFiles(path, backups);
		
		if (backups.size() > 0)
		{
			//Sorting backup names. Name should allow sorting by date
			Collections.sort(backups);
			
			//Build and show selection dialog
			Bundle param = new Bundle();
			param.putString("title", getString(R.string.selec_fichero));
			param.putString("btnNegative", getString(R.string.cancelar));
			param.putStringArrayList("items", backups);
			MySelectDialog selectDialog = new MySelectDialog();
			selectDialog.setArguments(param);
			selectDialog.show(getFragmentManager(), DIALOG_SELECTION);
		}
		else
		{
			// The empty-result message names both searched directories, or only one when path is
			// the internal directory.
			if (!localPath.equalsIgnoreCase(path))
				showAlert(getString(R.string.sin_resultados),getString(R.string.error_imp_1) + " " +   path  + " " +  getString(R.string.error_imp_2) + " " + localPath + ".");
			else
				showAlert(getString(R.string.sin_resultados),getString(R.string.error_imp_1) + " " +   path  + ".");
		}			
	}

	private void exportToLocalStorage()
	{			
		String path = pathToLocalStorage();
		exportTo(path);
	}

	private void exportToSDCard()
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		exportTo(path);
	}

	/**
	 * With path "/sdcard" the target becomes "/sdcard/" plus a new file name. Buttons stay
	 * disabled until processFinish; when justAskedPermissions is set only filePath is prepared and
	 * onResume starts the task.
	 */
	private void exportTo(String path)
	{
		filePath = path.concat("/") + getNewFileName();
	
		setButtonsEnabled(false);
		
		if (justAskedPermissions == false)
		{
			//Export Asynchronously
			showLoadingDialog(getString(R.string.exporting_message));
			AsyncExport asyncExport = new AsyncExport(this, this);
			asyncExport.execute(filePath);
		}
	}

	/**
	 * A returnCode of 0 means success for both operations.
	 */
	@Override
	public void processFinish(boolean isExport, String filePath, int returnCode)
	{
		setButtonsEnabled(true);
		
		//Dismiss LoadingDialog
		if (loadingDialog != null && loadingDialog.isAdded() && !loadingDialog.isDetached())
			loadingDialog.dismiss();
		
		if(isExport)
		{
			if (returnCode == 0)
			{
				if (sendMail)
					sendToEmail(filePath);
				else
					showAlert(getString(R.string.exito), getString(R.string.exito_mjeExportacion1) + " " + filePath + ".\n" + getString(R.string.exito_mjeExportacion2));				
			}
			else
			{
				showAlert(getString(R.string.error),getString(R.string.error_exportacion));			
			}
		}
		else
		{
			// A successful import ends the whole process with System.exit(0) instead of returning
			// to this screen.
			if (returnCode == 0)
				System.exit(0);
			else
				Toast.makeText(BackupActivity.this, R.string.error_importacion, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attaches the backup as a file Uri with the backup subject and lets the user pick the sending
	 * app.
	 */
	private void sendToEmail(String path)
	{
		//Send the mail
		File filelocation = new File(path);
		Uri uri = Uri.fromFile(filelocation);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// set the type to 'email'
		emailIntent .setType("vnd.android.cursor.dir/email");

		emailIntent .putExtra(Intent.EXTRA_STREAM, uri);
		// the mail subject
		emailIntent .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_books_backup));
		startActivity(Intent.createChooser(emailIntent , getString(R.string.email_chooser)));		
	}

	/**
	 * Only the import confirmation has a positive action; filePath already holds the backup chosen
	 * in onItemClick.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		if (dialog.getTag().equals(DIALOG_CONFIRM_IMPORT))
		{
			setButtonsEnabled(false);
			
			//import asynchronously
			showLoadingDialog(getString(R.string.importing_message));
			AsyncImport asyncImport = new AsyncImport(this, this);
			asyncImport.execute(filePath);
		}
	}

	private void setButtonsEnabled(boolean enabled)
	{
		btnImport.setEnabled(enabled);
		btnExport.setEnabled(enabled);
		btnExportByMail.setEnabled(enabled);		
	}

	/**
	 * Appends absolute paths of regular files ending in ".books" found directly in path;
	 * subdirectories are not searched, and the caller's list accumulates across calls.
	 */
	private void lookupBooksFiles(String path, ArrayList<String> arrayList)
	{
		File dirPath = new File(path);

		for (File fileEntry : dirPath.listFiles())
		{
			if (!fileEntry.isDirectory() && fileEntry.getName().endsWith(".books"))
			{
				arrayList.add(fileEntry.getAbsolutePath());
			}
		}
	}	

	/**
	 * Stores the chosen backup path and asks for confirmation; the import itself starts in
	 * onDialogPositiveClick.
	 */
	@Override
	public void onItemClick(DialogFragment dialog, String item)
	{
		try
		{
			if (dialog.getTag().equals(DIALOG_SELECTION))
			{
				filePath = item;
				Bundle params = new Bundle();
				params.putString("title", getString(R.string.aviso));
				params.putString("btnPositive", getString(R.string.si));
				params.putString("btnNegative", getString(R.string.no));
				params.putString("message", getString(R.string.aviso_importar));						
				MyConfirmationDialog	confirmationDialog = new MyConfirmationDialog();
				confirmationDialog.setArguments(params);
				confirmationDialog.show(getFragmentManager(), DIALOG_CONFIRM_IMPORT);
			}
		}
		catch(Exception ex)
		{
			Toast.makeText(getApplicationContext(), R.string.error_importacion, Toast.LENGTH_LONG).show();					
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, the readable and writable state; a read-only mount returns
	 * false.
	 */
	private boolean checkSDCard()
	{
		boolean shouldOperate = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
			shouldOperate = true;

		return shouldOperate;
	}

	/**
	 * From API 23 (M) storage permissions are checked at runtime and requested if either is
	 * missing; older versions proceed directly to external storage.
	 */
	private void checkSDPermissions(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check read and write permission.
			if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
					|| (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
			{				
				askForPermissions();
			}
			else
			{
				operateToSDCard(operation);
			}
		}
		else
		{
			operateToSDCard(operation);
		}
	}

	private void askForPermissions()
	{			
		String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSIONS); 
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults)
	{
		// Both entries must be granted, in the order PERMISSIONS requested them; an empty array
		// from an interrupted request counts as a refusal.
		if (requestCode == REQUEST_CODE_PERMISSIONS){

			// Will contain results of Read/Write permissions
			if (grantResults.length == 2 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED 
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				// For an export, setting this before operateToSDCard makes exportTo only compute
				// filePath and disable the buttons, leaving the actual export to onResume; an
				// import never waits for onResume, so the flag stays clear.
				justAskedPermissions = operation.equals("export");
				operateToSDCard(operation);
			}
			else
			{
				// Mail export requires external storage, so a refusal cancels the whole operation.
				if (sendMail)
				{
					justAskedPermissions = false;
					Toast.makeText(getApplicationContext() , R.string.perm_required_send, Toast.LENGTH_LONG).show();
				}
				else
				{
					// With permissions denied, a plain export or import falls back to internal
					// storage; the flag again defers an export (only) to onResume.
					justAskedPermissions = operation.equals("export");
					operateToLocalStorage(operation);
				}
			}
		}
	}

	/**
	 * Any value other than "export" or "import" only shows an error alert.
	 */
	private void operateToSDCard(String operation) 
	{
		switch(operation)
		{
		case "export":
			exportToSDCard();
			break;
		case "import":
			importFromSDCard();
			break;
		default:
			showAlert(getString(R.string.error), getString(R.string.error_operation));
			break;
		}		
	}
	
	private void operateToLocalStorage(String operation) 
	{
		switch(operation)
		{
			case "export":
				exportToLocalStorage();
				break;
			case "import":
				importFromLocalStorage();
				break;
			default:
				showAlert(getString(R.string.error), getString(R.string.error_operation));
				break;
		}		
	}

	/**
	 * Builds the localized prefix, the date as yyyy-MM-dd, an underscore, the current epoch
	 * milliseconds and ".books"; the milliseconds keep backups from the same day apart while the
	 * date-first layout lets importFrom sort them by date.
	 */
	private String getNewFileName() 
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		return getString(R.string.nombre_fichero) + dateFormatter.format(c.getTime()) + "_" + String.valueOf(c.getTimeInMillis()) + ".books";
	}

	/**
	 * Shows a titled message with a single acknowledge button.
	 */
	private void showAlert(String title, String message)
	{
		Bundle param = new Bundle();
		param.putString("title", title);
		param.putString("btnPositive", getString(R.string.vale));
		param.putString("message", message);
		MyAlertDialog	dialog = new MyAlertDialog();
		dialog.setArguments(param);
		dialog.show(getFragmentManager(),"DIALOG_ALERT");
	}
	
	/**
	 * Keeps the dialog in loadingDialog so processFinish can dismiss it later.
	 */
	private void showLoadingDialog(String message)
	{
		Bundle param = new Bundle();
		param.putString("message", message);
		loadingDialog = new MyLoadingDialog();
		loadingDialog.setArguments(param);
		loadingDialog.show(getSupportFragmentManager(), "DIALOG_LOADING");
	}
	
	/**
	 * Starts an export deferred by onRequestPermissionsResult, using the filePath exportTo already
	 * prepared; the flag is cleared first so the export runs once.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (justAskedPermissions && !operation.equals("import"))
		{
			justAskedPermissions = false;
			//Export Asynchronously
			showLoadingDialog(getString(R.string.exporting_message));
			AsyncExport asyncExport = new AsyncExport(this, this);
			asyncExport.execute(filePath);
		}
	}
}
