/*
 * Settings screen with a Bluetooth switch, resolution and frame-rate pickers, a hidden toggle for
 * log saving, and a log upload button. Screen actions go through the presenter to the model. The
 * upload result comes back through ISettingsView, possibly on another thread, and is forwarded
 * through MyHandler to the main thread before any view is touched. A Bluetooth state receiver is
 * registered in onCreate and unregistered in onDestroy. Resolution and frame rate are stored in
 * UserConfig as indexes into the Define arrays.
 */
package com.quamemex.screencap.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quamemex.screencap.MainActivity;
import com.quamemex.screencap.R;
import com.quamemex.screencap.UserConfig;
import com.quamemex.screencap.Utils.Define;
import com.quamemex.screencap.Utils.Logger;
import com.quamemex.screencap.Utils.Util;
import com.quamemex.screencap.base.BaseActivity;
import com.quamemex.screencap.customview.CustomToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity implements ISettingsView {
    private static final String TAG = "SettingsActivity";
    /**
     * Message code for an upload result; the result code travels in arg1.
     */
    private static final int MSG_UPLOAD_LOG_FINISH = 0;
    private static final int REQUEST_CODE_PERMISSIONS = 1001;
    /**
     * Created in onCreate on the main thread, so upload results posted from other threads are
     * handled there.
     */
    private MyHandler mHandler;
    private Button mBtnUploadLogFile;
    private Switch mSwitchBluetooth;
    /**
     * Group checkboxes that show or hide each option grid and display the label of the selected
     * option.
     */
    private CheckBox mCbResolution, mCbFrameRate;
    /**
     * Highlighted button of each group. addButton sets it from the stored index, and
     * onSettingsChanged moves it on each click.
     */
    private Button mCurResolutionBtn, mCurFrameRateBtn;
    private ISettingsPresenter mSettingsPresenter;
    /**
     * Counts consecutive long presses on the title; a single tap resets it, and so does turning
     * logging on.
     */
    private int mClickTitleCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        // The handler and presenter must exist before initView, which reads the Bluetooth state
        // through the presenter and wires listeners that use both.
        mHandler = new MyHandler(this);
        mSettingsPresenter = new SettingPresenterImpl();
        initView();

        // Keeps the switch in step with Bluetooth changes made anywhere, including from outside
        // this screen.
        registerReceiver(mBtEnableStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBtEnableStateReceiver);
    }

    private BroadcastReceiver mBtEnableStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only the settled ON and OFF states move the switch; the turning states and the
                // ERROR default fall through. setChecked here also fires the switch's listener,
                // which passes the reached state back to the model.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mSwitchBluetooth.setChecked(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mSwitchBluetooth.setChecked(true);
                        break;
                }
            }
        }
    };

    private void initView() {
        mSwitchBluetooth = findViewById(R.id.switchBluetooth);
        // The initial state is set before the listener is attached, so it does not trigger a
        // switch call.
        if (mSettingsPresenter.getBluetoothState()) {
            mSwitchBluetooth.setChecked(true);
        } else {
            mSwitchBluetooth.setChecked(false);
        }
        mSwitchBluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Forwards the user's choice to the model. The receiver later reflects whatever
                // state the adapter actually reaches.
                mSettingsPresenter.switchBluetooth(isChecked);
            }
        });

        TextView textView = findViewById(R.id.tvVer);
        textView.setText("VER:s350l-4281");

        // Sets up the upload button and the hidden title gestures that toggle log saving.
        initTitle();

        final GridLayout resolutionSelectLayout = findViewById(R.id.resolution_select_layout);
        mCbResolution = findViewById(R.id.cbResolution);
        mCbResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box expands the option grid; unchecking hides it with GONE so it
                // takes no space.
                if (isChecked) {
                    resolutionSelectLayout.setVisibility(View.VISIBLE);
                } else {
                    resolutionSelectLayout.setVisibility(View.GONE);
                }
            }
        });
        // Three columns by two rows fit up to six options; the same builder is reused for frame
        // rates below.
        initSelectLayout(resolutionSelectLayout, 3, 2, Define.RESOLUTIONS);

        final GridLayout frameRateSelectLayout = findViewById(R.id.frame_rate_select_layout);
        mCbFrameRate = findViewById(R.id.cbFrameRate);
        mCbFrameRate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frameRateSelectLayout.setVisibility(View.VISIBLE);
                } else {
                    frameRateSelectLayout.setVisibility(View.GONE);
                }
            }
        });
        initSelectLayout(frameRateSelectLayout, 3, 2, Define.FRAME_RATES);
    }

    private void initTitle() {
        mBtnUploadLogFile = findViewById(R.id.btnUploadLog);
        mBtnUploadLogFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until MyHandler handles the upload result, which prevents a
                // second upload while one is in progress.
                mBtnUploadLogFile.setEnabled(false);
                mSettingsPresenter.uploadLogFile(SettingsActivity.this);
            }
        });
        // The upload button is shown only while log saving is on.
        if (Logger.bSaveLog) {
            mBtnUploadLogFile.setVisibility(View.VISIBLE);
        }

        TextView textView = findViewById(R.id.tvTitle);
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The fifth long press in a row turns log saving on, because four earlier presses
                // raise the count to 4. It then logs device details, shows the upload button,
                // saves the choice under OpenLog and resets the count.
                if (mClickTitleCount >= 4) {
                    Logger.bSaveLog = true;
                    Util.printDeviceInfos(SettingsActivity.this);
                    mBtnUploadLogFile.setVisibility(View.VISIBLE);
                    mClickTitleCount = 0;
                    UserConfig.setUserConfig(SettingsActivity.this, "OpenLog", true);
                } else {
                    mClickTitleCount++;
                }
                // Returning true consumes the long press, so the click listener does not also run
                // and reset the count.
                return true;
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single tap restarts the long-press count and, if logging is on, turns it off,
                // saves that choice and hides the upload button.
                mClickTitleCount = 0;
                if (Logger.bSaveLog) {
                    Logger.bSaveLog = false;
                    UserConfig.setUserConfig(SettingsActivity.this, "OpenLog", false);
                    mBtnUploadLogFile.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Adds one button per entry, placed row by row: index i goes to column i % columns and row i /
     * columns. For example, i = 4 with 3 columns lands in column 1, row 1. Weight 1 on both specs
     * spreads the cells evenly.
     */
    private void initSelectLayout(GridLayout gridLayout, int iColumnCount, int iRowCount, String[] defineArrays) {
        gridLayout.setColumnCount(iColumnCount); //设置列数
        gridLayout.setRowCount(iRowCount);
        for (int i = 0; i < defineArrays.length; i++) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //通过指定行和列，就可将设置的控件添加到网格布局中。
            params.columnSpec = GridLayout.spec(i % iColumnCount, 1f);
            params.rowSpec = GridLayout.spec(i / iColumnCount, 1f);
            // A top margin of 10 dp, converted to pixels for this display.
            params.topMargin = Util.dp2px(this, 10);
            params.setGravity(Gravity.CENTER);
            // Each button's position comes only from params, so entries beyond columns times rows
            // start extra rows.
            addButton(gridLayout, params, defineArrays, i);//创建button
        }
    }

    private void addButton(final GridLayout gridLayout, GridLayout.LayoutParams params, final String[] defineArrays, final int index) {
        final Button btn = new Button(this);
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Unselected text is grey; the selected option uses white text on the checked background.
        btn.setTextColor(Color.parseColor("#737373"));
        // The group is chosen by array identity, so the argument must be the Define array itself;
        // a copy would match neither branch and get no background.
        if (defineArrays == Define.RESOLUTIONS) {
            int r = UserConfig.getResolution(SettingsActivity.this);
            // The stored value is an index into the array. The matching button is highlighted and
            // its label is copied to the group's checkbox.
            if (r == index) {
                btn.setBackgroundResource(R.drawable.button_bg_checked);
                mCurResolutionBtn = btn;
                mCbResolution.setText(defineArrays[index]);
                btn.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                btn.setBackgroundResource(R.drawable.button_bg_normal);
            }
        } else if (defineArrays == Define.FRAME_RATES) {
            int r = UserConfig.getFrameRate(SettingsActivity.this);
            if (r == index) {
                btn.setBackgroundResource(R.drawable.button_bg_checked);
                mCurFrameRateBtn = btn;
                mCbFrameRate.setText(defineArrays[index]);
                btn.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                btn.setBackgroundResource(R.drawable.button_bg_normal);
            }
        }

        btn.setText(defineArrays[index]);
        btn.setAllCaps(false);
        // Fixed button size of 100 by 38 dp, converted to pixels.
        btn.setWidth(Util.dp2px(SettingsActivity.this,100));
        btn.setHeight(Util.dp2px(SettingsActivity.this,38));
        //将创建的button 添加到布局中去
        gridLayout.addView(btn, params);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn and index are captured so the handler knows which option was picked.
                onSettingsChanged(btn, defineArrays, index);
            }
        });
    }

    /**
     * Moves the highlight from the group's previous button to btn, shows the label on the checkbox
     * and stores the index. The group's current button must already have been set by addButton,
     * meaning the stored index matched one of the buttons.
     */
    private void onSettingsChanged(Button btn, String[] defineArrays, int index) {
        if (defineArrays == Define.RESOLUTIONS) {
            mCurResolutionBtn.setBackgroundResource(R.drawable.button_bg_normal);
            mCurResolutionBtn.setTextColor(Color.parseColor("#737373"));
            mCurResolutionBtn = btn;
            mCurResolutionBtn.setTextColor(Color.parseColor("#FFFFFF"));
            mCurResolutionBtn.setBackgroundResource(R.drawable.button_bg_checked);
            mCbResolution.setText(Define.RESOLUTIONS[index]);
            UserConfig.setResolution(SettingsActivity.this, index);
        } else if (defineArrays == Define.FRAME_RATES) {
            mCurFrameRateBtn.setBackgroundResource(R.drawable.button_bg_normal);
            mCurFrameRateBtn.setTextColor(Color.parseColor("#737373"));
            mCurFrameRateBtn = btn;
            mCurFrameRateBtn.setTextColor(Color.parseColor("#FFFFFF"));
            mCurFrameRateBtn.setBackgroundResource(R.drawable.button_bg_checked);
            mCbFrameRate.setText(Define.FRAME_RATES[index]);
            UserConfig.setFrameRate(SettingsActivity.this, index);
        }
        // The 5-second tip appears only when MainActivity exists and getAoaConnState returns true.
        if (MainActivity.getActivity() != null && MainActivity.getActivity().getAoaConnState()) {
            CustomToast.makeText(SettingsActivity.this, R.string.set_resolution_tips, 5);
        }
    }

    /**
     * 请求权限
     */
    private void requestPermission() {
        // Runtime permissions exist from API 23; on older versions nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //创建List，保存未授予的权限
            List<String> permissionList = new ArrayList<>();
            // Only permissions not yet granted are collected, so an empty list sends no request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            //判断未授予的权限长度
            if (permissionList.size() > 0) {
                String[] permissions = permissionList.toArray(new String[permissionList.size()]);
                // The result arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //判断请求权限的requestCode,与权限申请时的一致
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Set when a denied permission may still be asked again, meaning the user did not
            // choose never to be asked; the whole request is then repeated. Permissions denied for
            // good leave bRequest false, which ends the cycle.
            boolean bRequest = false;
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (showRequestPermission) {
                        bRequest = true;
                    } else {
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                        }
                    }
                }
            }

            if (bRequest) {
                requestPermission();
            }
        }
        // Passed on to the base class for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUploadLogFileFinish(int result) {
        Logger.d(TAG + ",onUploadLogFileFinish: result = " + result);
        // The model may call this from a network thread, so the result is handed to the main
        // thread through the handler instead of touching views here.
        sendMessage(MSG_UPLOAD_LOG_FINISH, result);
    }

    private void sendMessage(int what, int arg1) {
        // Message.obtain reuses a pooled message instead of allocating a new one.
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        mHandler.sendMessage(message);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<SettingsActivity> weak;

        public MyHandler(SettingsActivity activity) {
            weak = new WeakReference<SettingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // the activity may already be gone when the upload finishes
            if (weak.get() == null) {
                return;
            }

            // Re-enabled for every message, before the result is examined.
            weak.get().mBtnUploadLogFile.setEnabled(true);

            switch (msg.what) {
                case MSG_UPLOAD_LOG_FINISH: {
                    // 0 means the server accepted the log. Any other value, such as 404 for a
                    // missing file or 255 for a network or parse failure, is appended in
                    // parentheses to the failure string.
                    if (msg.arg1 == 0) {
                        Toast.makeText(weak.get(), R.string.upload_success, Toast.LENGTH_SHORT).show();
                    } else {
                        String str = weak.get().getResources().getString(R.string.upload_failed);
                        Toast.makeText(weak.get(), str+"("+msg.arg1+")", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
