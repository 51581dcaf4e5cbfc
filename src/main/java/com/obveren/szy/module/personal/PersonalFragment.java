package com.obveren.szy.module.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obveren.szy.R;
import com.obveren.szy.base.BaseFragment;
import com.library.router.Router;

/**
 * 个人中心 tab: one row that opens my profile.
 */
public class PersonalFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_personal, container, false);
        v.findViewById(R.id.rlyt_my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened by router address, so the target screen must answer to this exact string.
                Router.build("activity://my_profile").start();
            }
        });
        return v;
    }
}
