/*
 * Runs the MIDlet lifecycle and exposes the localized text tables as public static arrays. On the
 * first startApp it gets the Display, creates a SplashScreen, initializes Utils and builds one
 * BrowserCanvas, publishing them through static fields. Later startApp calls that follow pauseApp
 * restore a screen chosen by keepCurrent. The static instance, display and mainScreen fields are
 * shared state, set only by the constructor and the first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {
   /**
    * Guards the one-time setup, so startApp calls after a pause do not rebuild the display or the
    * canvas.
    */
   private boolean firstLaunch = true;
   /**
    * Set by pauseApp and cleared at the end of startApp; it is false on first launch, so the
    * restore branch is skipped then.
    */
   private boolean paused;
   /**
    * When true, resuming keeps whatever screen was showing instead of returning to the splash
    * screen.
    */
   public boolean keepCurrent = false;
   /**
    * Assigned in the constructor, so it refers to the most recently created MIDlet.
    */
   public static WebClient instance;
   public static Display display;
   public static BrowserCanvas mainScreen = null;
   public SplashScreen screen;
   /**
    * Entries are read by position; empty strings still occupy an index, so removing or reordering
    * one shifts every later entry.
    */
   public static final String[] menuItems = {"Mở", "Navigation", "Công cụ", "Cài đặt",
         "Thoát", "Trang chủ", "Địa chỉ web", "Chỉ mục", "Giúp đỡ",
         "Cập nhật", "Trở về", "Chuyển tiếp",
         "Cài đặt hệ thống", "Copy", "Cửa sổ", "", "",
         "Cửa sổ mới", "Đóng cửa sổ", "Mở background",
         "Thêm vào chỉ mục", "", "Copy", "Văn tự đã chọn",
         "Liên kết đã chọn", "Màn hình hiện tại", "",
         "Phục hồi mặc định", "Xoá các ghi nhận", "",
         "Phóng to hình ảnh", "Nội dung trang",
         "Đóng các cửa sổ khác", "Đóng cửa sổ",
         "Lịch sử", "Menu tắt", "Thuộc tính trang", "Download hình ảnh",
         "Hoán chuyển", "Clipboard", "Lưu vào Netdisk", "Hình thức ban ngày",
         "Hình thức đêm", "Cập nhật định giờ"};
   public static final String[] shortcutHelp = {"0.Nhập trang web", "1.Cửa sổ -background mới",
         "2.Chỉ mục", "3.Cửa sổ -trước", "4.Thêm vào chỉ mục",
         "5.Cửa sổ -Đóng các cửa sổ còn lại",
         "6.Cửa sổ -Đóng cửa sổ đang sử dụng",
         "7.Mở liên kết pre-load", "8.Copy", "9.Đầu trang /Cuối trang",
         "*.Không hình ảnh /Tiêu chuẩn",
         "#.Hoán chuyển toàn màn hình"};
   public static final String[] softKeyLabels = {"Menu", "Huỷ", "Lưu", "Chuyển tiếp", "Trở về",
         "Xác nhận", "Trở về", "Chọn", "Xoá toàn bộ", "Dán",
         "Nhập lịch sử", "Xoá toàn bộ", "Biên tập", "Copy"};
   public static final String[] loadingMessages = {"Kết nối mạng", "Tiếp nhận số liệu",
         "Download hình ảnh", "Mở trang web", "Cập nhật trang web", "Tải trang cache"};
   public static final String[] settingOptions = {"Kích cỡ chữ", "Nhỏ", "Vừa", "Lớn",
         "Không hình ảnh", "Thu phóng", "Độ phân giải thấp",
         "Tiêu chuẩn", "Độ phân giải cao", "移动梦网",
         "直联互联网", "Đóng", "Mở",
         "Chất lượng hình ảnh", "Kiểu mạng",
         "Phân đoạn văn tự", "Loại hình pre-load",
         "Duyệt dạng toàn màn hình", "", "", "User-Agent",
         "Truy cập thông qua WAP server", "", "Không sử dụng phân đoạn",
         "Không sử dụng", "", "Cài đặt độ sáng nền",
         "Không cài đặt"};
   public static final String[] helpTexts = {"0:Trang chủ", "1:Menu tắt", "2:Lên trên",
         "3:Hoán chuyển cửa sổ", "4:Di chuyển lên trên", "5:OK",
         "6:Di chuyển xuống dưới", "7:Trở về", "8:Xuống dưới.",
         "9:Chuyển tiếp", "*:Cập nhật", "",
         "Dịch vụ hỗ trợ khách hàng:", "00-00-00000000",
         "Thông tin phiên bản: Nova V"};
   public static final String[] messages = {"Hoán chuyển điểm kết nối",
         "Cài đặt lại", "Nhập địa chỉ web", "Tìm kiếm",
         "Xin lựa chọn", "", "Lịch sử", "Gửi", "",
         "Thống kê lưu lượng:", "Hình ảnh", "",
         "Copy không thành công", "Clipboard trống!", "Kích cỡ hình ảnh:",
         "Xác nhận", "Nhắc nhở", "1", "2", "", "", "Thuộc tính trang",
         "Thao tác thành công!", "Thao tác không thành công!",
         "Không có ghi nhận nhập!", "Trang URL:", "Hình ảnh tập trung URL:",
         "Liên kết tập trung URL:", "Tiêu đề trang:", "", "Bộ nhớ trong:",
         "Dung lượng bộ nhớ có thể sử dụng:", "Download", "Cache trang",
         "Nhập lịch sử", "Lịch sử truy cập", "Lưu lượng truy cập",
         "COOKIES", "Xoá thành công!", "", "Lỗi", "Hình gốc",
         "Thích ứng với màn hình", "Tên file", "", "", "", "Huỷ",
         "Sử dụng trình duyệt có sẵn để download", " Gợi ý",
         " Thoát trình duyệt Nova và sử dụng trình duyệt có sẵn để download",
         " Có thể xem trực tiếp nội dung file",
         "Trang web sau khi nén thông qua wap server sẽ không hỗ trợ cập nhật định giờ",
         "Nhập khoảng cách thời gian cập nhật định giờ (giây)",
         "Khoảng cách thời gian cập nhật định giờ phải trong khoảng 30~999 giây",
         "Lưu thành công",
         "Gợi ý: Nếu kết nối mạng không thành công, hãy thử hoán chuyển điểm kết nối hoặc khởi động lại",
         "Gợi ý: Kết nối mạng quá giờ, xin đóng bớt các cửa sổ không sử dụng hoặc khởi động lại trình duyệt Nova"};
   /**
    * Declared final with no initializer, so the static block below must assign it exactly once;
    * the same holds for progressMessages.
    */
   public static final String[] indexMenuLabels;
   public static final String[] progressMessages;

   static {
      String[] nextPageLabels = {"Trang tiếp theo", "[Trang tiếp theo]", "Trang tiếp theo",
            "[Trang tiếp theo]", "Trang tiếp theo |", ">>Trang tiếp theo", ">>Trang tiếp theo|",
            "Trang tiếp theo", "[Trang tiếp theo]", "[->>]", ">>", "[>>]", ">", "[>]",
            "Chương sau", "[Chương sau]", "Chương sau", "[Chương sau]",
            "Đoạn tiếp theo", "[Đoạn tiếp theo]"};
      indexMenuLabels = new String[]{"Chỉ mục", "Menu", "Trở về", "", "", "Chỉ mục mới", "Mục lục mới", "Quản lý", "Biên tập", "Xoá", "Xoá tất cả", "", "", "Tiêu đề", "Cách", "Lưu", "Thay đổi chỉ mục", "Thay đổi mục lục", "Xác nhận", "Mục lục", "", "Chỉ mục đồng bộ", "Di chuyển lên đầu trang", "Trở về"};
      progressMessages = new String[]{"", "Kiểm tra mạng", "Tải dữ liệu trang chủ",
            "Huỷ thao tác", "Tải hoàn tất"};
   }

   public WebClient() {
      instance = this;
   }

   protected void startApp() {
      if (this.firstLaunch) {
         this.firstLaunch = false;

         try {
            display = Display.getDisplay(this);
            this.screen = new SplashScreen();
            Utils.init();
            // the splash step depends on whether the stored record exists
            boolean hasRecord;
            // The assignment inside the condition keeps the lookup result for initialize below.
            // Step 2 is chosen only when the named store is absent and Utils.recordCount() is
            // above zero. For example, a missing store with a count of 3 gives step 2, while an
            // existing store or a count of 0 gives step 1.
            if (!(hasRecord = Utils.hasRecord(BrowserCanvas.recordStoreName)) && Utils.recordCount() > 0) {
               this.screen.setStep(2);
            } else {
               this.screen.setStep(1);
            }

            mainScreen = new BrowserCanvas(this);
            // The canvas is constructed with this MIDlet first and then initialized with the
            // existence flag computed above.
            mainScreen.initialize(hasRecord);
         } catch (Throwable t) {
            display.setCurrent(mainScreen);
         }
      }

      // Runs only on resume, since pauseApp is the only code that sets paused.
      if (this.paused) {
         if (this.keepCurrent) {
            // A null current screen or the splash screen is not restored; the main canvas is shown
            // instead. Otherwise the current displayable is set again.
            if (display.getCurrent() != null && !(display.getCurrent() instanceof SplashScreen)) {
               display.setCurrent(display.getCurrent());
            } else {
               display.setCurrent(mainScreen);
            }
         } else if (this.screen != null) {
            display.setCurrent(this.screen);
         }
      }

      // Cleared last, so both the first launch and any resume leave the MIDlet marked as running.
      this.paused = false;
   }

   protected void pauseApp() {
      this.paused = true;
   }

   protected void destroyApp(boolean unconditional) {
      // Resets canvas state whatever the unconditional flag says; this method never throws
      // MIDletStateChangeException to refuse destruction.
      BrowserCanvas.resetAll();
   }
}
