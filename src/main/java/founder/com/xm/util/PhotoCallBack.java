package founder.com.xm.util;

public interface PhotoCallBack {

	void Success(String iamgePath);
	
	void Failed(String message);
}
