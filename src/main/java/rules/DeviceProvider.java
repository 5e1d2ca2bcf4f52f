package rules;

import com.melrizo.player.vo.Device;

/** Gives the currently bound device (null before one is bound). */
public interface DeviceProvider {
  Device get();
}
