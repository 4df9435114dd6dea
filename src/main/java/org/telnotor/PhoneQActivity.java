/*
 * Qt-based Android activity that initializes Model once created and offers each key press to Model
 * before the default handling.
 */
package org.telnotor;

import android.os.Bundle;
import android.view.KeyEvent;

import com.garvalio.fm.core.Model;

import org.qtproject.qt5.android.bindings.QtActivity;

public class PhoneQActivity extends QtActivity{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after the Qt activity's own onCreate has finished, passing this activity to Model.
        Model.init(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 先交给 Model 处理按键事件
        if (Model.onKeyDown(event))
            return true;

        return super.onKeyDown(keyCode, event);
    }


}
