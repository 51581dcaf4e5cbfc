/*
 * Loads the current user's profile from the server and shows it as text fields plus four document
 * thumbnails; tapping a thumbnail that has a URL opens a full-screen gallery. initData puts the
 * LoadingLayout into its loading state and calls loadProfile, which posts the stored apiVersion
 * and login token. The response callback switches the layout between error and content, and passes
 * a status-200 reply to showProfile. showProfile stores profileData and builds imageUrls, a list
 * of exactly four URLs in fixed order that onClick indexes by position. The retry button and a tap
 * on the loading layout both repeat the request.
 */
package com.obveren.szy.module.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseActivity;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.model.personal.Personal;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.widget.RoundedImageView;
import com.library.router.Router;
import com.library.loadinglayout.LoadingLayout;
import com.library.photogallery.ImageGalleryActivity;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyProfileActivity extends BaseActivity implements View.OnClickListener {
  private Button backButton;
  private Button retryButton;
  private TextView titleView;
  private TextView nameView;
  private TextView phoneView;
  private TextView plateNumberView;
  private TextView driverTypeView;
  private TextView truckTypeView;
  private TextView truckInfoView;
  private TextView loadView;
  private TextView hangingPlateView;
  private TextView areaView;
  private TextView companyView;
  private RelativeLayout registrationPhotoLayout;
  private RoundedImageView registrationPhotoView;
  private RelativeLayout driverLicenseLayout;
  private RoundedImageView driverLicensePhotoView;
  private RelativeLayout operationCertLayout;
  private RoundedImageView operationCertPhotoView;
  private RelativeLayout insuranceLayout;
  private RoundedImageView insurancePhotoView;
  /**
   * Always holds four entries once showProfile has run, in this order: registration
   * (getDrivingLicencePic), driver licence, operation certificate (getCooPic) and insurance. A
   * missing picture is stored as an empty string so that each index stays tied to its document. It
   * is null until the first successful load.
   */
  private List<String> imageUrls;

  /**
   * Package-private so the anonymous listeners and callbacks can switch it between its loading,
   * error and content states. Its clickable flag decides whether a tap on it triggers another
   * load.
   */
  LoadingLayout loadingLayout;
  /**
   * Filled by showProfile from the parsed response; onClick reads it to decide whether a tapped
   * photo has a URL.
   */
  private Personal.DataEntity profileData;

  @Override protected void initLayout(Bundle savedInstanceState) {
    setContentView(R.layout.activity_my_profile);
  }

  @Override protected void initViews() {
    retryButton = (Button) findViewById(R.id.btn_error_retry);
    loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
    // Resets to the loading state before re-requesting, so the error view is replaced while the
    // call runs.
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        loadingLayout.showLoading();
        loadProfile();
      }
    });
    // Tapping anywhere on the layout also reloads. onSuccess sets it unclickable once content is
    // shown, and the error paths set it clickable again.
    loadingLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        loadingLayout.showLoading();
        loadProfile();
      }
    });

    nameView = (TextView) findViewById(R.id.tv_name);
    phoneView = (TextView) findViewById(R.id.tv_phone_number);
    plateNumberView = (TextView) findViewById(R.id.tv_plate_number);
    driverTypeView = (TextView) findViewById(R.id.tv_driver_type);
    truckTypeView = (TextView) findViewById(R.id.tv_truck_type);
    truckInfoView = (TextView) findViewById(R.id.tv_truck_info);
    loadView = (TextView) findViewById(R.id.tv_load);
    hangingPlateView = (TextView) findViewById(R.id.tv_hanging_plate_number);
    areaView = (TextView) findViewById(R.id.tv_area);
    companyView = (TextView) findViewById(R.id.tv_the_affiliated_company);

    registrationPhotoLayout = (RelativeLayout) findViewById(R.id.rlyt_registration_photo);
    registrationPhotoView = (RoundedImageView) findViewById(R.id.iv_registration_photo);
    driverLicenseLayout = (RelativeLayout) findViewById(R.id.rlyt_driver_license_photo);
    driverLicensePhotoView = (RoundedImageView) findViewById(R.id.iv_driver_license_photo);
    operationCertLayout = (RelativeLayout) findViewById(R.id.rlyt_operation_certificate_photo);
    operationCertPhotoView = (RoundedImageView) findViewById(R.id.iv_operation_certificate_photo);
    insuranceLayout = (RelativeLayout) findViewById(R.id.rlyt_truck_insurance);
    insurancePhotoView = (RoundedImageView) findViewById(R.id.iv_truck_insurance);

    // Each document has a row and a thumbnail, and both are routed to onClick, which handles the
    // pair identically.
    registrationPhotoLayout.setOnClickListener(this);
    registrationPhotoView.setOnClickListener(this);
    driverLicenseLayout.setOnClickListener(this);
    driverLicensePhotoView.setOnClickListener(this);
    operationCertLayout.setOnClickListener(this);
    operationCertPhotoView.setOnClickListener(this);
    insuranceLayout.setOnClickListener(this);
    insurancePhotoView.setOnClickListener(this);
  }

  @Override protected void initData() {
    loadingLayout.showLoading();
    loadProfile();
  }

  @Override protected void initTitleBar() {
    titleView = (TextView) findViewById(R.id.tv_title);
    titleView.setText(R.string.my_profile);
    backButton = (Button) findViewById(R.id.btn_backward);
    backButton.setOnClickListener(this);
  }

  /**
   * Each photo case sends the whole imageUrls list plus that document's index and a title label to
   * ImageGalleryActivity. For example, a tap on the driver licence row passes position 1. The
   * gallery opens only when that document's URL is non-empty; otherwise the tap does nothing.
   */
  @Override public void onClick(View v) {

    Intent intent = new Intent();
    switch (v.getId()) {
      case R.id.rlyt_registration_photo:
        if (!TextUtils.isEmpty(profileData.getDrivingLicencePic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          // The cast holds because showProfile always creates imageUrls as an ArrayList.
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 0);
          intent.putExtra("head_title", "行驶证");
          startActivity(intent);
        }

        break;
      case R.id.iv_registration_photo:
        if (!TextUtils.isEmpty(profileData.getDrivingLicencePic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 0);
          intent.putExtra("head_title", "行驶证");
          startActivity(intent);
        }

        break;
      case R.id.rlyt_driver_license_photo:
        if (!TextUtils.isEmpty(profileData.getDriverLicencePic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 1);
          intent.putExtra("head_title", "驾驶证");
          startActivity(intent);
        }

        break;
      case R.id.iv_driver_license_photo:
        if (!TextUtils.isEmpty(profileData.getDriverLicencePic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 1);
          intent.putExtra("head_title", "驾驶证");
          startActivity(intent);
        }

        break;
      case R.id.rlyt_operation_certificate_photo:
        if (!TextUtils.isEmpty(profileData.getCooPic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 2);
          intent.putExtra("head_title", "营运证");
          startActivity(intent);
        }

        break;
      case R.id.iv_operation_certificate_photo:
        if (!TextUtils.isEmpty(profileData.getCooPic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 2);
          intent.putExtra("head_title", "营运证");
          startActivity(intent);
        }

        break;
      case R.id.rlyt_truck_insurance:
        if (!TextUtils.isEmpty(profileData.getInsurancePic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 3);
          intent.putExtra("head_title", "车辆保险");
          startActivity(intent);
        }

        break;
      case R.id.iv_truck_insurance:
        if (!TextUtils.isEmpty(profileData.getInsurancePic())) {
          intent.setClass(context, ImageGalleryActivity.class);
          intent.putStringArrayListExtra("images", (ArrayList<String>) imageUrls);
          intent.putExtra("position", 3);
          intent.putExtra("head_title", "车辆保险");
          startActivity(intent);
        }

        break;
      // The title bar's back button closes this screen.
      case R.id.btn_backward:
        finish();
        break;
      default:
        break;
    }
  }

  /**
   * Sends apiVersion and token from PrefsHelper, each defaulting to an empty string when nothing
   * is stored. All UI updates for the result happen in the callback below.
   */
  final void loadProfile() {
    Map<String, String> params = new HashMap<>();
    params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
    params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
    HttpManager.post2(ApiUrls.PERSONAL_INFO, params, new JsonCallback<String>() {
      // Checks connectivity before the request and returns that result to HttpManager. When
      // offline it shows a toast and the error view, but leaves the layout's clickable flag
      // unchanged.
      @Override public boolean onBefore(Request request, Context context) {
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(MyProfileActivity.this.context);
        if (!isNetworkAvailable) {
          ToastUtil.show(MyProfileActivity.this.context, "网络连接失败，请检查一下网络设置");
          loadingLayout.showError();
        }
        return isNetworkAvailable;
      }

      // Covers request failures. The error view is made tappable so the user can retry by touching
      // it.
      @Override public void onError(Request request, Exception e) {
        ToastUtil.show(context, "系统繁忙，请稍后再试");
        loadingLayout.showError();
        loadingLayout.setClickable(true);
      }

      // Parses the body with Gson into Personal and branches on its status code. A parse failure,
      // or any exception thrown inside showProfile, falls through to the catch block below.
      @Override public void onSuccess(String response) {

        try {
          Gson gson = new Gson();
          Personal personal = gson.fromJson(response, Personal.class);
          if (200 == personal.getStatus()) {
            // Disabling clicks stops taps on the shown content from triggering a reload through
            // the layout's listener.
            loadingLayout.setClickable(false);
            loadingLayout.showContent();
            showProfile(personal);
          } else if (400 == personal.getStatus()) {
            loadingLayout.setClickable(true);
            loadingLayout.showError();
            ToastUtil.show(getApplicationContext(), personal.getMsg());
          } else if (401 == personal.getStatus()) {
            ToastUtil.show(context, "登录失效，请重新登录");
            EventBus.getDefault().post(new EventClose(1000));
            Router.build("activity://login").start();
            finish();
            EventBus.getDefault().post(new EventLoginInvalid(true));
          }
        } catch (Exception e) {
          ToastUtil.show(context, "数据异常，请稍后重试");
          loadingLayout.setClickable(true);
          loadingLayout.showError();
        }
      }
    }, context);
  }

  /**
   * Runs only after a status-200 reply. If the data object is null, it shows a toast and closes
   * the screen instead of showing a half-empty profile.
   */
  private void showProfile(Personal personal) {
    profileData = personal.getData();
    if (profileData == null) {
      ToastUtil.show(context, "数据异常，请稍后重试");
      finish();
    } else {
      // Rebuilt on each load, so a retry replaces the old list. For example, if only the insurance
      // picture exists, the list becomes ["", "", "", url], and an insurance tap opens the gallery
      // at index 3.
      imageUrls = new ArrayList<>();
      if (!TextUtils.isEmpty(profileData.getDrivingLicencePic())) {
        imageUrls.add(profileData.getDrivingLicencePic());
      } else {
        imageUrls.add("");
      }

      if (!TextUtils.isEmpty(profileData.getDriverLicencePic())) {
        imageUrls.add(profileData.getDriverLicencePic());
      } else {
        imageUrls.add("");
      }

      if (!TextUtils.isEmpty(profileData.getCooPic())) {
        imageUrls.add(profileData.getCooPic());
      } else {
        imageUrls.add("");
      }

      if (!TextUtils.isEmpty(profileData.getInsurancePic())) {
        imageUrls.add(profileData.getInsurancePic());
      } else {
        imageUrls.add("");
      }

      // Text fields are copied straight from the data object with no formatting or null checks of
      // their own.
      nameView.setText(profileData.getName());
      phoneView.setText(profileData.getPhone());
      plateNumberView.setText(profileData.getCarNum());
      driverTypeView.setText(profileData.getDriverType());
      truckTypeView.setText(profileData.getCarType());
      truckInfoView.setText(profileData.getCarInfo());
      loadView.setText(profileData.getMaxWeight());
      hangingPlateView.setText(profileData.getSubCarNum());
      areaView.setText(profileData.getLocalArea());
      companyView.setText(profileData.getCompany());

      // Each thumbnail is loaded only when its URL is non-empty. Picasso shows pic_default while
      // loading and scales the image to 100 by 100 with a centre crop. An empty URL leaves the
      // view as the layout defines it.
      if (!TextUtils.isEmpty(profileData.getDrivingLicencePic())) {
        Picasso.with(context).load(profileData.getDrivingLicencePic())
            .placeholder(R.drawable.pic_default)
            .resize(100, 100)
            .centerCrop()
            .into(registrationPhotoView);
      }

      if (!TextUtils.isEmpty(profileData.getDriverLicencePic())) {
        Picasso.with(context).load(profileData.getDriverLicencePic())
            .placeholder(R.drawable.pic_default)
            .resize(100, 100)
            .centerCrop()
            .into(driverLicensePhotoView);
      }

      if (!TextUtils.isEmpty(profileData.getCooPic())) {
        Picasso.with(context).load(profileData.getCooPic())
            .placeholder(R.drawable.pic_default)
            .resize(100, 100)
            .centerCrop()
            .into(operationCertPhotoView);
      }

      if (!TextUtils.isEmpty(profileData.getInsurancePic())) {
        Picasso.with(context).load(profileData.getInsurancePic())
            .placeholder(R.drawable.pic_default)
            .resize(100, 100)
            .centerCrop()
            .into(insurancePhotoView);
      }
    }
  }
}
