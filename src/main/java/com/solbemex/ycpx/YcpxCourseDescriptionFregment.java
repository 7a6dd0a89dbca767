/*
 * Shows a course's description text in a single TextView. The initial text comes from the
 * arguments set by newInstance, and setDescription can replace it later. onCreate copies the
 * argument into description and marks the fragment initialized, and onCreateView then displays
 * that field.
 */
package com.solbemex.ycpx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvilix.mlearning.R;

public class YcpxCourseDescriptionFregment extends Fragment {

    /**
     * Starts as "", so a fragment created without arguments shows empty text.
     */
    private String description = "";
    private boolean isinitialized = false;
    
    public static YcpxCourseDescriptionFregment newInstance(String desc)
    {
    	Bundle bundle = new Bundle();
    	bundle.putString("description", desc);
    	
    	YcpxCourseDescriptionFregment f = new YcpxCourseDescriptionFregment();
        f.setArguments(bundle);
        return f;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		Bundle bundle = getArguments(); 							// 获取newInstance传入的参数
		if (bundle != null) {
			this.description = bundle.getString("description");
		}
		
		isinitialized = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.learning_course_desc_fregment, container, false);
        
        TextView desc_view = (TextView) v.findViewById(R.id.learning_detail_desc);
        desc_view.setText(description);
		
        return v;
    }
    
    
    /**
     * Always stores the text, also in the arguments that onCreate reads, so that onCreateView
     * shows it. The view is updated only while it exists (after onCreateView, before it is
     * destroyed).
     */
    public void setDescription(String desc)
    {
    	// Requires arguments from newInstance, because the arguments are written to without a null
    	// check.
    	getArguments().putString("description", desc);
    	this.description = desc;
    	if (isinitialized && getView() != null)
    	{
    		TextView desc_view = (TextView) getView().findViewById(R.id.learning_detail_desc);
    		desc_view.setText(desc);
    	}
    }
}
