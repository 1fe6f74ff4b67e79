/*
 * Collects title, author and ISBN for an online book search and hands them to the host activity
 * only when together they hold at least three characters. The fields start from the "saved..."
 * arguments. The positive button's listener is replaced in onStart, so invalid input shows the
 * error layout instead of closing the dialog; the keyboard search action on the ISBN field takes
 * the same path through returnSearchParams. On devices with a camera, the ISBN button checks the
 * camera permission and starts the barcode scanner, and onActivityResult writes the scanned code
 * into the ISBN field.
 */
package com.vellevel.apps.mislibros.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.vellevel.apps.mislibros.R;

public class MySearchBookDialog extends DialogFragment {
    public interface OnDialogCloseListener {
        void onDialogPositiveClick(DialogFragment dialog, String title, String author, String iSBN);
    }
    private OnDialogCloseListener listener;
    /**
     * findViewsById binds these during onCreateDialog, and returnSearchParams and onActivityResult
     * read them later, so those must not run before the dialog is built.
     */
    private EditText edtTitle, edtAuthor, edtISBN;
    private LinearLayout layError;
    private ImageButton btnISBN;

    @Override
    public Dialog onCreateDialog(Bundle savedInstance){
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String btnPositive = bundle.getString("btnPositive");
        String btnNegative = bundle.getString("btnNegative");
        String savedTitle = bundle.getString("savedTitle");
        String savedAuthor = bundle.getString("savedAuthor");
        String savedISBN = bundle.getString("savedISBN");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        final View inflator = inflater.inflate(R.layout.layout_search_online_dialog, null);

        findViewsById(inflator);

        if (savedTitle!=null)
            edtTitle.setText(savedTitle);
        if (savedAuthor!=null)
            edtAuthor.setText(savedAuthor);
        if (savedISBN!=null)
            edtISBN.setText(savedISBN);

        // Without a camera the scan button is hidden, so the permission and scan methods are
        // reached only on devices that report one.
        if (hasCamera()) {
            btnISBN.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               checkPermissionsForBarcodeScanning(getActivity().getApplicationContext());
                                           }
                                       }
            );
        } else {
            btnISBN.setVisibility(View.GONE);
        }

        edtISBN.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                        // Every editor action is consumed by returning true, but only the search
                        // action submits; others, such as next or done, do nothing.
                        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                            return true;
                        }

                        returnSearchParams();
                        return true;
            }
        });

                // Add action buttons
        builder.setView(inflator).setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled in onStart so the dialog stays open on invalid input
                    }
                }).setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                    // The negative button just closes the dialog without calling the listener.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setIcon(android.R.drawable.ic_menu_search);
        builder.setTitle(title);
        return builder.create();
    }

    private void findViewsById(View inflator) {
        this.edtTitle = (EditText) inflator.findViewById(R.id.edtTitle);
        this.edtAuthor = (EditText) inflator.findViewById(R.id.edtAuthor);
        this.edtISBN = (EditText) inflator.findViewById(R.id.edtISBN);
        this.btnISBN = (ImageButton) inflator.findViewById(R.id.btnISBN);
        this.layError = (LinearLayout) inflator.findViewById(R.id.layError);
    }

    @Override
    public void onStart() {
        super.onStart();
        //para que no se cierre hasta que completemos
        final AlertDialog d = (AlertDialog)getDialog();
        // super.onStart shows the dialog, so the buttons exist only after that call. A View
        // listener set on the button replaces the AlertDialog handler that would dismiss it, which
        // leaves dismissal to returnSearchParams.
        if(d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnSearchParams();
                }
            });
        }
    }

    /**
     * Trims each field and checks the combined length. Title "ab" with an empty author and ISBN
     * gives 2 and shows the error, while "abc" gives 3 and is sent. The fields may be empty
     * strings here but are never null. On success the listener runs before dismiss.
     */
    private void returnSearchParams() {
        String title = this.edtTitle.getText().toString().trim();
        String author = this.edtAuthor.getText().toString().trim();
        String isbn = this.edtISBN.getText().toString().trim();

        if ((title.length() + author.length() + isbn.length()) < 3) {
            this.layError.setVisibility(View.VISIBLE);
        } else {
            listener.onDialogPositiveClick(MySearchBookDialog.this, title, author, isbn);
            dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Keep the host as listener so we can send events to it
            listener = (OnDialogCloseListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + "debes implementar DialogListener");
        }
    }
/*INICIO ESCANEO DE CODIGO DE BARRAS*/
    static final int REQUEST_CODE_PERMISSIONS_SCAN_BOOK = 112;
    /**
     * Request codes for the permission request and the scan activity. onRequestPermissionsResult
     * and onActivityResult match on them to pick out their own results.
     */
    static final int REQUEST_CODE_SCAN_BOOK = 3;
    /**
     * From Android M on, the camera permission is checked at run time and requested if it is
     * missing. On older versions the scanner opens at once.
     */
    private void checkPermissionsForBarcodeScanning(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                askForPermissionsForBarcodeScanning();
            } else {
                openScanBarcodeIntent();
            }
        } else {
            openScanBarcodeIntent();
        }
    }

    /**
     * Starts the zxing CaptureActivity by explicit class with the SCAN action string. Starting it
     * from the fragment sends the result to this fragment's onActivityResult.
     */
    private void openScanBarcodeIntent() {
        Intent i = new Intent(getActivity().getApplicationContext(),
                CaptureActivity.class);

        i.setAction("com.vellevel.apps" +
                ".zxing.client.android.SCAN");

        startActivityForResult(i, REQUEST_CODE_SCAN_BOOK);
    }

    private void askForPermissionsForBarcodeScanning() {
        String[] PERMISSIONS = { Manifest.permission.CAMERA };

        // From API 23, the fragment's own requestPermissions is used, so the answer comes back to
        // this fragment's onRequestPermissionsResult.
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            requestPermissions(PERMISSIONS, REQUEST_CODE_PERMISSIONS_SCAN_BOOK);
        }
        else{
            ActivityCompat.requestPermissions(getActivity(),
                    PERMISSIONS,
                    REQUEST_CODE_PERMISSIONS_SCAN_BOOK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Make sure it's our camera permission request
        if (requestCode == REQUEST_CODE_PERMISSIONS_SCAN_BOOK) {
            // An empty grantResults array, as after an interrupted request, counts as a denial and
            // shows a toast instead of scanning.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanBarcodeIntent();
            } else {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.error_no_scan_permission,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_SCAN_BOOK) {
            if (resultCode == Activity.RESULT_OK) {
                // A cancelled scan returns a result code other than RESULT_OK and is ignored. A
                // successful one carries the code in the SCAN_RESULT extra.
                String scanContent = intent.getStringExtra("SCAN_RESULT");
                if (scanContent != null) {
                    // Dashes and spaces are removed, so a scanned "978-84 123" becomes 97884123 in
                    // the ISBN field.
                    this.edtISBN.setText(scanContent.trim().replace("-", "").replace(" ", ""));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.try_again_barcode, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Checks FEATURE_CAMERA, the back-facing camera, through the host activity's package manager.
     */
    private boolean hasCamera()
    {
        return (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }
/*FIN ESCANEO DE CODIGO DE BARRAS*/
}
