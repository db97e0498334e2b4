/*
 * Runnable whose run does nothing; setStop only clears the public isRunning flag.
 */
package dhq.service;

public class UploadRunnable implements Runnable
    {
    public boolean isRunning = true;

    public void setStop()
        { isRunning = false; }

    @Override
    public void run()
        {
        }
    }
