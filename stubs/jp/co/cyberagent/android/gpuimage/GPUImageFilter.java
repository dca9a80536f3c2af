// Stand-in for GPUImage's plain filter, which leaves the picture as it is.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
