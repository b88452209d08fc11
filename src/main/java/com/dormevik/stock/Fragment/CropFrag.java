/*
 * Lets the user crop the image at ViewManager.pickImagePath to a 1:1 square and stores the result
 * in ViewManager.pickBitmap. The toolbar's OK action calls ShowProg, which shows a blocking
 * progress dialog and sends a message to handler. The handler starts a thread that crops the
 * image, updates the profile image in MainActivity and goes back when pickImageType is 1, and then
 * closes the dialog. The back icon leaves through ViewManager without cropping.
 */
package com.dormevik.stock.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dormevik.stock.ImageCrop.ImageCropView;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.R;

public class CropFrag extends Fragment {
    Context context;
    Toolbar toolbar;
    ImageCropView imageCropView ;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getActivity();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The user cannot cancel the dialog, so it stays until the crop thread cancels it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("");
        progressDialog.setMessage("\ucc98\ub9ac\uc911\uc785\ub2c8\ub2e4...\n\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824 \uc8fc\uc2ed\uc2dc\uc624.");
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);

        View view = inflater.inflate(R.layout.frag_crop, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.custom_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager.getInstance().isBackFragment(context);
            }
        });

        toolbar.inflateMenu(R.menu.menu_ok);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                //noinspection SimplifiableIfStatement
                if (id == R.id.action_review_write) {
                    ShowProg();
                }
                return false;
            }
        });

        imageCropView = view.findViewById(R.id.cropbase);

        // With an empty pickImagePath no image or ratio is given to the crop view.
        if(ViewManager.getInstance().pickImagePath.length() > 0){
            imageCropView.setImageFilePath(ViewManager.getInstance().pickImagePath);
            imageCropView.setAspectRatio(1, 1); // Fix 1:1
        }


        return view;
    }

    /**
     * Created along with the fragment, so handleMessage runs on the Looper of the thread that
     * constructs it.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cropping runs on its own thread while the progress dialog spins. Looper.prepare lets
            // code on this thread create Handlers. The looper is quit before Looper.loop, which then
            // runs what was queued on this thread and returns, so the thread ends.
            Thread thd = new Thread() {
                public void run() {
                    Looper.prepare();

                    ViewManager.getInstance().pickBitmap = imageCropView.getCroppedImage();


                    // Only pickImageType 1 updates the profile image and leaves this screen; for
                    // other types the bitmap is only stored.
                    if(ViewManager.getInstance().pickImageType == 1){
                        ((MainActivity)context).updateProfileimage();
                        ViewManager.getInstance().isBackFragment(context);
                    }

                    progressDialog.cancel();
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            };
            thd.start();
        }
    };
    /**
     * Shows the dialog on the calling thread, then sends an empty message from another thread; the
     * crop starts when handler receives that message.
     */
    public void ShowProg() {
        progressDialog.show();
        Thread thd = new Thread() {
            public void run() {
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);

            }
        };
        thd.start();

    }

}
