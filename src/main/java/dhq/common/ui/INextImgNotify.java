package DHQ.Common.UI;

public interface INextImgNotify {
	public void GotoNextImage(int shift);
}
