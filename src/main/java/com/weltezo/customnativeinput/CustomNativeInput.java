package com.weltezo.customnativeinput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tmgp.jx3m.MGameActivity;
import com.unity3d.player.UnityPlayer;

public class CustomNativeInput
{
    /**
     * Under 15% of the screen is treated as system bars or insets rather than a keyboard.
     */
    final float RATIO = (float)0.15;
    //share of the screen height the hidden area must exceed for the virtual keyboard to count as visible
  
    
    int keypadHeight = 0;  
    int leftMargin  = 0;
    int bottomMargin =  0;
    
    String gameObjName  = "";
     
    ViewTreeObserver.OnGlobalLayoutListener listener =  null;
    
    TextView.OnEditorActionListener actionlistener = null;
     
    EditText textArea = null;
    
    Activity context ;    
    View editTextLayout = null;   
    View view;    
    InputMethodManager inputMethodManager;
       
    public CustomNativeInput()
    {
        keypadHeight = 0;  
        leftMargin  = 0;
        bottomMargin =  0;
        gameObjName  = "";
        listener =  null;
        actionlistener = null;
        textArea = null;
        editTextLayout = null;
        context = MGameActivity.getCurrentActivity();
        String err_str = "";
        if(context == null)
        {
            err_str = "Can not get current Activity";          
        }        
        else
        {      
            view = context.getWindow().getCurrentFocus();       
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // view is the window's focused view at construction time; every measurement later is
            // taken from it. If it is null, the other methods do nothing.
            if(view == null || context == null || inputMethodManager == null)
            {
                err_str = "Can not get all the require component"; 
            }
            else
            {
                return ;
            }
        }
        Log.e("CustomNativeInput",err_str );   
    }

    private boolean IsVirtualKeyBoardVisible()
    {
        Rect r = new Rect();        
        view.getWindowVisibleDisplayFrame(r);
        int screenHeight = view.getRootView().getHeight();        
        // The visible frame's bottom stops at the keyboard's top, so the hidden strip below it
        // approximates the keyboard height. Example: a root height of 1920 with r.bottom 1200
        // gives 720, which is above 1920 * 0.15 = 288, so the keyboard counts as visible.
        int heightDifference =  screenHeight - r.bottom;
        if(heightDifference > screenHeight * RATIO )
        {
            return true;
        }
        else
        {
            return false;
        }
    }    
    
    public void CloseVirtualOnScreenKeyBoard()
    {
        if(view == null)
            return;
        // Read once, because the UI thread's close may set the field to null at any time.
        EditText area = textArea;
        if(IsVirtualKeyBoardVisible())
        {           
            if(area !=  null)
            {
                // Hides the keyboard without removing the views or the listener; the listener then
                // sees a height of 0 and runs the full close with the message sent.
                inputMethodManager.hideSoftInputFromWindow(area.getWindowToken(),0);
            }
        }
        else
        {
            Log.i("CustomNativeInput", "Trying to close Virtual While it is not visible.");
        }
    }
    
    // Call by Unity side, when player step out the text field
    // without pressing <ENTER>, this function will be called
    // to close the virtual keyboard properly. The difference
    // between this function and the above funtion is to 
    // call back call to Unity side to send the message back
    @SuppressLint("NewApi")
    public void CloseVirtualOnScreenKeyBoard(final boolean setMessage)
    {
        Log.i("CustomNativeInput", "Close virtual KeyBoard " + setMessage);
        if(view == null)
            return;
        // View and IME calls must run on the UI thread, because Unity calls this from its own
        // thread. With no input shown (never shown, already closed or no text area found) only the
        // listener and the layout that are there are removed.
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(setMessage && textArea != null)
                {
                    // Read the text before textArea is removed and set to null below.
                    UnityPlayer.UnitySendMessage(gameObjName, "SetMessageTypedByPlayer",textArea.getText().toString());
                }  
                // API 16 renamed the listener removal method, and the older name is used only
                // below that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                {
                    // The listener must be removed before the views are detached, or later layout
                    // passes would keep reporting heights against a null textArea and call this
                    // method again.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
                else  
                {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                }
                
                // Reset so the next Show call's listener starts from 0 and reports the first
                // non-zero height.
                keypadHeight = 0; // reset the keypad height                
                if(textArea != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(textArea.getWindowToken(),0);
                    ((ViewGroup)textArea.getParent()).removeView(textArea);
                    textArea =  null;                
                }
                if(editTextLayout != null)
                {
                    ((ViewGroup)editTextLayout.getParent()).removeView(editTextLayout);
                    editTextLayout = null;
                }
            }
        });
    }
       
    
    public int GetVirtualKeyBoardHeightInPixels()
    {
        Log.i("CustomNativeInput", "GetVirtualKeyBoardHeight Call By Unity Side");        
        // Returns 0 when the constructor could not find a focused view. Negative differences are
        // clamped to 0 as well.
        if(view == null)
            return 0;       
        Rect r = new Rect();       
        view.getWindowVisibleDisplayFrame(r);
        int screenHeight = view.getRootView().getHeight();
        int heightDifference = screenHeight - (r.bottom);       
        if(heightDifference < 0 )
            return 0;
        else
            return heightDifference;
    }
    
    /*
     *  text: mass of all the words user typed
     *  name: name of the game object which attaches native input
     *  width:  the width of the rectangle
     *  height: the height of the rectangle
     *  
     */
    
    public void ShowVirtualOnScreenKeyBoard(final String text,final String name,final int fontSize,final int left,final int bottom,final int width,final int height)
    {
        /*
         * Three things need to be done
         * (1)  show native input edit text area
         * (2)  send back the keypad height back to game object
         * (3)  send back the message in the input area back to game object    */
        Log.i("CustomNativeInput", "Show Virtual OnScreenKeyBoard: text: " + text + " name: " + name + " width: " + width + " height: " + height);
        if(view == null)
            return;
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                //if key board is already visible, or the input is already shown, just log a message
                if(IsVirtualKeyBoardVisible() || editTextLayout != null)
                {
                    Log.i("CustomNativeInput", "Call ShowVirtualOnScreenKeyBoard while keyboard is visible");
                    return;
                }                               
                leftMargin = left;
                bottomMargin = bottom;
                gameObjName = name;                
                Log.i("CustomNativeInput","Left Margin in pixels: " + leftMargin + " Bottom Margin in pixels: " + bottomMargin);
                Resources resource = context.getResources();
                String pkgName = context.getPackageName();
                LayoutInflater li = context.getLayoutInflater();                 
                // Looked up by name at runtime, because the layout lives in the app package rather
                // than in this library. A 0 id means the resource is missing.
                int editText_id = resource.getIdentifier("nativeinput", "layout", pkgName);
                // add the custome layout(edittext) file to the current layout
                editTextLayout =  li.inflate(editText_id, null);
                RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);                
                // Added over the whole content area so the text area can be positioned anywhere
                // with setX/setY.
                context.addContentView(editTextLayout, lpContent);
                listener = new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    public void onGlobalLayout() 
                    {
                        Rect r = new Rect();   
                        view.getWindowVisibleDisplayFrame(r);    
                        int screenHeight = view.getRootView().getHeight();
                        int heightDifference = screenHeight - (r.bottom); 
                        Log.d("CustomNativeInput", "OnGlobalLayoutListener Call Back " + heightDifference);                                
                        // Unity is only notified when the height really changes, because global
                        // layout fires on every layout pass, not just on keyboard movement.
                        if (keypadHeight != heightDifference)
                        {  
                            Log.i("CustomNativeInput","Inside If statement (keyboard height change): " + heightDifference);
                            keypadHeight = heightDifference;
                            //send the virtual keyboard height back to the Unity Game Objects
                            UnityPlayer.UnitySendMessage(gameObjName, "SetVirtualKeyBoardHeight", new Integer(keypadHeight).toString());
                            if(textArea !=  null)
                            {                                                            
                                /*
                                 * Set the position of the rectangle display the text
                                 */                                   
                                int marginyInPixel = screenHeight - heightDifference - textArea.getHeight();                                
                                Log.i("CustomNativeInput","Margin Top in pixel (inside OnGlobalLayoutListener) : " + marginyInPixel);
                                textArea.setX(leftMargin);
                                textArea.setY( marginyInPixel - bottomMargin);                                
                                textArea.bringToFront();                                
                            }                            
                        	// Runs after the keyboard height changed to 0, which is treated as the
                        	// player dismissing the keyboard: the typed text is sent back to Unity
                        	// and the input view is torn down. The first layout pass after
                        	// attaching the listener also reports 0 against the initial
                        	// keypadHeight of 0, so this branch needs a change away from 0 before
                        	// it fires.
                        	if(keypadHeight == 0) 
                            {
                                Log.i("CustomNativeInput", "Inside If keypadHeight == 0: " + keypadHeight);
                                CloseVirtualOnScreenKeyBoard(true);
                            }
                        }  
                    }
                };
                // Registered before the text area is focused, so the first keyboard height change
                // is caught.
                view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                textArea = (EditText)context.findViewById(resource.getIdentifier("textArea", "id", pkgName));
                if(textArea != null)
                {                                       
                    actionlistener = new TextView.OnEditorActionListener()
                    {                               
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
                        {   
                               if(textArea != null && view == textArea)  
                               {                                                           
                                  // Only the Send action submits the text; the field is cleared so
                                  // the next line starts empty, and the keyboard stays open.
                                  if(actionId == EditorInfo.IME_ACTION_SEND) //4 
                                  {                                     
                                       UnityPlayer.UnitySendMessage(gameObjName, "SendKeyPressed",textArea.getText().toString());   
                                       textArea.setText("");
                                  }                                                              
                               }
                           // Every editor action is consumed, so the IME does not perform its
                           // default handling, such as closing.
                           return true;
                        }
                    };
                    textArea.setOnEditorActionListener(actionlistener); 
                    textArea.setVisibility(View.VISIBLE);
                    //if we do not set the color of edittext as transparent, it will have a boarder line there
                    textArea.setBackgroundColor(Color.TRANSPARENT);
                    textArea.getLayoutParams().width = width;
                    textArea.getLayoutParams().height = height;
                    // fontSize is taken as raw pixels, so it is not scaled by display density.
                    textArea.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
                    textArea.setText(text);    
                    // Puts the caret at the end of any preset text.
                    textArea.setSelection(textArea.getText().length());                    
                    textArea.requestFocus();                    
                    //request the virtual keyboard to show up
                    inputMethodManager.showSoftInput(textArea,InputMethodManager.SHOW_IMPLICIT);                     
                }
                else
                {
                    Log.e("CustomNativeInput", "Can not find textArea");
                }
            }            
        });
    }
}
