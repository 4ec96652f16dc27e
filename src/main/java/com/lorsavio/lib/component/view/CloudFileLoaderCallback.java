/*
 * Runs on the view's mainHandler after CloudFileLoader finishes: it refreshes the grid, then sets
 * imgCount from fileList.
 */
package com.lorsavio.lib.component.view;

class CloudFileLoaderCallback implements Runnable {
    final CloudFileLoader loader;

    CloudFileLoaderCallback(CloudFileLoader cloudFileLoader) {
        this.loader = cloudFileLoader;
    }

    @Override
    public void run() {
        loader.view.refreshGrid();
        loader.view.imgCount = loader.view.fileList.size();
    }
}
