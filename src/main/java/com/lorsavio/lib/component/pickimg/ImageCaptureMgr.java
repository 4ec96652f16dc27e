/*
 * Builds and shows popup menus that offer ways to add an image or upload something, and runs the
 * caller's Runnable for the item tapped. Each method creates a fresh ContextMenuView, adds its
 * items in a fixed order, wires a listener that maps the tapped position to an action, and then
 * shows the menu. The item order must match the positions the listener checks. A null Runnable
 * makes its item do nothing.
 */
package com.lorsavio.lib.component.pickimg;

import android.app.Activity;
import android.widget.PopupWindow;

import com.lorsavio.lib.component.view.ContextMenuView;

public class ImageCaptureMgr{
	/**
	 * 图片选择的menu
	 * 默认包含两个选项：(0)选择本地图片 (1)拍照
	 */
	public static void showImagePickMenu(Activity context,Runnable localPicAction,Runnable takePicAction){
	    ContextMenuView menu = new ContextMenuView(context);
	    menu.setTitle("添加图片");
	    menu.addItem("选择本地图片");
	    menu.addItem("拍照");
	    menu.setOnMenuItemClickListener(new ContextMenuView.OnMenuItemClickListener() {
			@Override
			public void action(int pos, String menutitle) {
				// Position 0 is the first item added and position 1 the second. Any other position
				// falls through with no action.
				if(pos == 0){
					if(localPicAction != null){
						localPicAction.run();
					}
				} else if(pos == 1){
					if(takePicAction != null){
						takePicAction.run();
					}
				}
			}
		});
	    menu.show(context);
	}
	
	/**
	 * 带消失Listener的图片选择菜单
	 */
	public static void showImagePickMenuWithDismiss(Activity context,Runnable localPicAction,Runnable takePicAction,PopupWindow.OnDismissListener listener){
	    ContextMenuView menu = new ContextMenuView(context);
	    menu.setTitle("添加图片");
	    menu.addItem("选择本地图片");
	    menu.addItem("拍照");
	    menu.setOnMenuItemClickListener(new ContextMenuView.OnMenuItemClickListener() {
			@Override
			public void action(int pos, String menutitle) {
				if(pos == 0){
					if(localPicAction != null){
						localPicAction.run();
					}
				} else if(pos == 1){
					if(takePicAction != null){
						takePicAction.run();
					}
				}
			}
		});
	    // The listener is attached before show, so it is already in place when the popup closes.
	    menu.setDismissListener(listener);
	    menu.show(context);
	}
	/**
	 * 上传选择方式的Menu
	 */
	public static void showUploadMethodMenu(Activity context,Runnable localPicAction,Runnable takePicAction,Runnable localFileAction,PopupWindow.OnDismissListener dismissListener){
		 // Three items are added here, so positions 0, 1 and 2 map in turn to image, photo and
		 // file. Reordering the addItem calls would send taps to the wrong action.
		 ContextMenuView menu = new ContextMenuView(context);
		    menu.setTitle("选择上传方式");
		    menu.addItem("图片");
		    menu.addItem("拍照");
		    menu.addItem("文件");
		    menu.setOnMenuItemClickListener(new ContextMenuView.OnMenuItemClickListener() {
				@Override
				public void action(int pos, String menutitle) {
					if(pos == 0){
						if(localPicAction != null){
							localPicAction.run();
						}
					} else if(pos == 1){
						if(takePicAction != null){
							takePicAction.run();
						}
					} else if(pos == 2){
						if(localFileAction != null){
							localFileAction.run();
						}
					}
				}
			});
		    menu.setDismissListener(dismissListener);
		    menu.show(context);
	}
}
