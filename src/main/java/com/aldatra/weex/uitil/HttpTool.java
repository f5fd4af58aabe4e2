/*
 * Wraps OkHttpUtils for form, JSON, multipart, GET and file-download requests. The constructor
 * hands OkHttpUtils.initClient a client built from the given millisecond timeouts and a logging
 * interceptor. It also stores the common headers, common parameters and a validator. Each string
 * request routes its reply the same way: a transport failure goes to HttpResult.error, and a
 * received body goes to the validator, whose HttpValidResult chooses between success and
 * httpSuccessButError. Downloads skip validation and report a File and its progress through their
 * own two interfaces.
 */
package com.aldatra.weex.uitil;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.log.LoggerInterceptor;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * okhttp-utils的封装
 */

public class HttpTool {


  /**
   * Null means no extra headers; post(map), get and post(content) without explicit headers send
   * these.
   */
  private Map<String, String> commonHeader;//普通head
  /**
   * Merged into the caller's params map by post(map) and get only; putAll overwrites any caller
   * entry with the same key.
   */
  private Map<String, String> commonParam;//普通参数
  /**
   * Must be non-null, since every reply except a download is passed to it.
   */
  private HttpValidInterface mValidInterface;// 返回数据校验

  public HttpTool(HttpValidInterface validInterface) {
    // Both timeouts default to 6000 ms, which is six seconds.
    this(validInterface, 6000, 6000, null, null);
  }

  public HttpTool(HttpValidInterface validInterface, long connectTimeOut, long readTimeOut) {
    this(validInterface, connectTimeOut, readTimeOut, null, null);
  }

  public HttpTool(HttpValidInterface validInterface, long connectTimeOut, long readTimeOut, Map<String, String> commonHeader) {
    this(validInterface, connectTimeOut, readTimeOut, commonHeader, null);
  }

  /**
   * @param validInterface  数据校验
   * @param commonHeader 每次请求都要加的公共请求头
   * @param commonParam  每次都要加的公共参数
   */
  public HttpTool(HttpValidInterface validInterface, long connectTimeOut, long readTimeOut, Map<String, String> commonHeader, Map<String, String> commonParam) {
    this.mValidInterface = validInterface;
    this.commonHeader = commonHeader;
    this.commonParam = commonParam;
    // Timeouts are taken as milliseconds, and the LoggerInterceptor tagged HttpTool is part of the
    // client for every call.
    OkHttpUtils.initClient(new OkHttpClient.Builder()
        .connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
        .addInterceptor(new LoggerInterceptor("HttpTool"))
        .build());
  }

  /**
   * post请求
   *
   * @param url    请求地址
   * @param params key value 形式的参数
   * @param result 回调接口
   */
  public void post(String url, Map<String, String> params, final HttpResult result) {
    PostFormBuilder postFormBuilder = OkHttpUtils.post().url(url);
    if (commonHeader != null)
      postFormBuilder.headers(commonHeader);
    // putAll writes into the caller's own map, so params must be non-null when common params
    // exist, and the caller sees the added keys afterwards.
    if (commonParam != null)
      params.putAll(commonParam);
    RequestCall requestCall = postFormBuilder
        .params(params)
        .build();
    requestCall.execute(new StringCallback() {
      @Override
      public void onError(Call call, Exception e, int id) {
        result.error(id, e);
      }

      @Override
      public void onResponse(String response, int id) {
        // valid sees the raw body. Only an isValid of true reaches success; otherwise the
        // validator's code and message, never null, go to httpSuccessButError.
        HttpValidResult httpValidResult = mValidInterface.valid(response);
        if (httpValidResult.isValid())
          result.success(id, response);
        else
          result.httpSuccessButError(id, response, httpValidResult.getErrorCode(), httpValidResult.getError());
      }
    });
  }

  /**
   * post请求
   *
   * @param url     请求地址
   * @param content 参数字符串
   * @param result  回调接口
   */
  public void post(String url, String content, final HttpResult result) {
    // Sends commonHeader as this request's headers; commonParam is not added to a string body.
    post(url, content, commonHeader, result);
  }

  /**
   * post请求
   *
   * @param url     请求地址
   * @param content 参数字符串
   * @param headers 本次请求的请求头
   * @param result  回调接口
   */
  public void post(String url, String content, Map<String, String> headers, final HttpResult result) {
    // The content is sent unchanged as the body with a JSON UTF-8 media type; headers apply to
    // this request only, and null sends none.
    PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)
        .mediaType(MediaType.parse("application/json; charset=utf-8"))
        .content(content);

    if (headers != null)
      postStringBuilder.headers(headers);

    RequestCall requestCall = postStringBuilder
        .build();

    requestCall.execute(new StringCallback() {
      @Override
      public void onError(Call call, Exception e, int id) {
        result.error(id, e);
      }

      @Override
      public void onResponse(String response, int id) {
        HttpValidResult httpValidResult = mValidInterface.valid(response);
        if (httpValidResult.isValid())
          result.success(id, response);
        else
          result.httpSuccessButError(id, response, httpValidResult.getErrorCode(), httpValidResult.getError());
      }
    });
  }

  /**
   * get请求
   *
   * @param url    请求地址
   * @param params key value 形式的参数
   * @param result 回调接口
   */
  public void get(String url, Map<String, String> params, final HttpResult result) {
    GetBuilder getBuilder = OkHttpUtils.get().url(url)
        .params(params);
    if (commonHeader != null)
      getBuilder.headers(commonHeader);
    if (commonParam != null)
      params.putAll(commonParam);
    RequestCall requestCall = getBuilder.build();
    requestCall.execute(new StringCallback() {
      @Override
      public void onError(Call call, Exception e, int id) {
        result.error(id, e);
      }

      @Override
      public void onResponse(String response, int id) {
        HttpValidResult httpValidResult = mValidInterface.valid(response);
        if (httpValidResult.isValid())
          result.success(id, response);
        else
          result.httpSuccessButError(id, response, httpValidResult.getErrorCode(), httpValidResult.getError());
      }
    });
  }


  /**
   * 上传文件
   *
   * @param url    请求的接口地址
   * @param params 上传带的参数
   * @param files  上传的文件
   * @param result 回调接口
   */
  public void upload(String url, Map<String, String> params, List<UploadBean> files, final HttpResult result) {
    PostFormBuilder builder = OkHttpUtils.post().url(url)
        .params(params);
    // files may be null for a request with parameters only; each bean becomes one multipart part
    // named by its key. Neither commonHeader nor commonParam is applied here.
    if (files != null)
      for (UploadBean uploadBean : files)
        builder.addFile(uploadBean.getFileKey(), uploadBean.getFileName(), uploadBean.getFile());
    builder.build().execute(new StringCallback() {
      @Override
      public void onError(Call call, Exception e, int id) {
        result.error(id, e);
      }

      @Override
      public void onResponse(String response, int id) {
        HttpValidResult httpValidResult = mValidInterface.valid(response);
        if (httpValidResult.isValid())
          result.success(id, response);
        else
          result.httpSuccessButError(id, response, httpValidResult.getErrorCode(), httpValidResult.getError());
      }
    });
  }

  /**
   * 下载文件
   *
   * @param url          下载文件地址
   * @param downloadDir  下载文件夹
   * @param downloadName 下载文件名字
   * @param downloadFileResult  下载文件回调接口
   * @param httpDownloadFileProgressResult  进度回调接口
   */
  public void download(String url, String downloadDir, String downloadName, final HttpDownloadFileResult downloadFileResult, final HttpDownloadFileProgressResult httpDownloadFileProgressResult) {
    // Uses the plain GET builder with no common headers or params; FileCallBack saves the body as
    // downloadName inside downloadDir.
    OkHttpUtils
        .get()
        .url(url)
        .build()
        .execute(new FileCallBack(downloadDir, downloadName)
        {
          @Override
          public void onError(Call call, Exception e, int id) {
            downloadFileResult.error(id,e);
          }

          @Override
          public void onResponse(File response, int id) {
            downloadFileResult.success(id,response);
          }

          @Override
          public void inProgress(float progress, long total, int id) {
            // Both callbacks must be non-null: progress goes to the second interface after the
            // base class's own handling, and success or error goes to the first.
            super.inProgress(progress, total, id);
            httpDownloadFileProgressResult.inProgress(progress, total, id);
          }
        });
  }

  /**
   * 将数据校验抽成interface，在构造函数的时候传入
   */
  public interface HttpValidInterface {
    //结果有效性验证
    HttpValidResult valid(String resultStr);
  }

  /**
   * 上传文件
   */
  public static class UploadBean {
    private String fileKey;   //文件的参数名
    private String fileName;  //文件的命
    private File file;        //文件

    /**
     * The file itself has no null fallback; only key and name do.
     */
    public UploadBean(String fileKey, String fileName, File file) {
      this.fileKey = fileKey;
      this.fileName = fileName;
      this.file = file;
    }

    public String getFileKey() {
      // A null key or name reads back as an empty string, so addFile never receives null for them.
      return fileKey == null ? "" : fileKey;
    }

    public String getFileName() {
      return fileName == null ? "" : fileName;
    }

    public File getFile() {
      return file;
    }
  }

  /**
   * 网络访问结果回调，可以继续成功失败处理方式
   */
  public interface HttpResult {
    //请求成功
    void success(int id, String result);

    //系统原因的成功
    void httpSuccessButError(int id, String result, String errorCode, String error);

    //请求失败
    void error(int id, Exception exception);
  }

  /**
   * 网络访问结果验证，便于不同的数据格式，非系统性错误
   */
  public static class HttpValidResult {
    /**
     * Defaults to false, so a validator that never calls setValid(true) sends every reply to
     * httpSuccessButError.
     */
    private boolean isValid;//是否有效
    private String error;//错误信息
    private String errorCode;//错误码

    public boolean isValid() {
      return isValid;
    }

    public void setValid(boolean valid) {
      isValid = valid;
    }

    /**
     * Both error getters and setters turn null into an empty string, so callbacks always get
     * non-null text.
     */
    public String getError() {
      return error == null ? "" : error;
    }

    public void setError(String error) {
      this.error = error == null ? "" : error;
    }

    public String getErrorCode() {
      return errorCode == null ? "" : errorCode;
    }

    public void setErrorCode(String errorCode) {
      this.errorCode = errorCode == null ? "" : errorCode;
    }
  }

  /**
   * 下载文件回调
   */
  public interface HttpDownloadFileResult {
    //请求成功
    void success(int id, File result);
    //请求失败
    void error(int id, Exception exception);
  }

  /**
   * 下载进度回调
   */
  public interface HttpDownloadFileProgressResult {
    //下载进度
    void inProgress(float progress, long total, int id);
  }
}
