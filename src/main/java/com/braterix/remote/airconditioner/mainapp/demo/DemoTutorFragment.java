/*
 * Shows one tutorial page: a title, a text and an image, chosen by the index that
 * DemoIntroActivity passes in the "POS" argument, plus a button that closes the demo.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;

public class DemoTutorFragment extends BaseFragment {

    @BindView(R.id.demo_title)
    TextView mDemoTitle;

    @BindView(R.id.demo_content)
    TextView mDemoContent;

    @BindView(R.id.demo_image)
    ImageView mDemoImage;

    @BindView(R.id.try_now_button)
    Button mTryNowButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.demo_tutor_fragment, container, false);
        ButterKnife.bind(this, v);

        // changeToTutor always sets the arguments, so getArguments is non-null when the fragment
        // is opened that way; a missing "POS" key gives 0.
        int pos = getArguments().getInt("POS", 0);
        int arrayLength = getResources().getStringArray(R.array.demo_intro_strings).length;
        // The index is clamped to demo_intro_strings. Example: with 5 topics, 5 becomes 4 and -1
        // becomes 0. The same index reads demo_tutor_strings and demo_tutor_img, so those arrays
        // need at least as many entries.
        if (pos < 0)
            pos = 0;
        else if (pos >= arrayLength) {
            pos = arrayLength - 1;
        }
        mDemoTitle.setText(getResources().getStringArray(R.array.demo_intro_strings)[pos]);
        mDemoContent.setText(getResources().getStringArray(R.array.demo_tutor_strings)[pos]);
        // The typed array is recycled after the single lookup; a slot with no resource yields id
        // 0.
        TypedArray images = getResources().obtainTypedArray(R.array.demo_tutor_img);
        mDemoImage.setImageResource(images.getResourceId(pos, 0));
        images.recycle();

        // The button finishes DemoIntroActivity, which closes both fragments at once instead of
        // popping back to the list.
        mTryNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close the whole demo activity
                getActivity().finish();
            }
        });

        return v;
    }

}
