/*
 * 替身（stand-in）：APQ 硬件接口管控库 APQ_HWPORT 是设备自带的库，本机没有，
 * 这里用普通 C 写一个替身：记住每种接口的禁用/启用状态，并回答查询。不碰真实硬件。
 * 编译：gcc -shared -fPIC -o lib/libapqhwport.so stubs/apq-hwport/apq_hwport.c
 * 返回值：0 成功，-1 未知接口，-2 未初始化。
 */
#include <string.h>
#include <strings.h>

static const char *PORTS[] = {"USB", "HDMI", "COM", "NET", "WIFI", "BLUETOOTH", "AUDIO", "CDROM"};
#define PORT_COUNT (int)(sizeof(PORTS) / sizeof(PORTS[0]))

static int initialized = 0;
static int forbidden[PORT_COUNT];

static int port_index(const char *port) {
    for (int i = 0; port && i < PORT_COUNT; i++) {
        if (strcasecmp(PORTS[i], port) == 0) {
            return i;
        }
    }
    return -1;
}

int APQ_HWPORT_Initialize(void) {
    initialized = 1;
    return 0;
}

int APQ_HWPORT_Uninitialize(void) {
    initialized = 0;
    return 0;
}

int APQ_HWPORT_UnRegisterDeviceNotification(void) {
    return initialized ? 0 : -2;
}

int APQ_HWPORT_UnRegisterNetworkNotification(void) {
    return initialized ? 0 : -2;
}

/* forbid: 1 禁用，0 启用 */
int APQ_HWPORT_SetPortState(const char *port, int forbid) {
    int i = port_index(port);
    if (!initialized) {
        return -2;
    }
    if (i < 0) {
        return -1;
    }
    forbidden[i] = forbid ? 1 : 0;
    return 0;
}

/* 返回 1 禁用，0 启用，负数为错误 */
int APQ_HWPORT_GetPortState(const char *port) {
    int i = port_index(port);
    if (!initialized) {
        return -2;
    }
    return i < 0 ? -1 : forbidden[i];
}
